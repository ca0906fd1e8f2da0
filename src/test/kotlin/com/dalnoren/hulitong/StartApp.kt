/*
 * Follows the chain of started activities. Each activity is set up and the looper idled; while the
 * current one is finishing, its next started activity is built. The loop stops at the first
 * activity that stays open. On a first run that is LaunchActivity with its privacy dialog still
 * showing. The activity window and any showing dialog are drawn into one bitmap and written as a
 * PNG.
 */
package com.dalnoren.hulitong

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start command (README): runs the app in Robolectric from the manifest's launcher, follows the
 * activities it starts, and writes a PNG of the screen shown to target/screen.png.
 * Named so that a plain `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The chain begins from the launcher intent that the package manager resolves from the
        // manifest.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            val next = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent)
                .setup().get()
            // Idling runs any posted work before isFinishing is checked, so a hand-off that was
            // posted is not missed.
            ShadowLooper.idleMainLooper()
            activity = next
            // Only a finishing activity passes on its next intent. An activity that stays open
            // ends the loop and is the one captured.
            intent = if (next.isFinishing) shadowOf(next).nextStartedActivity else null
        }
        val views = mutableListOf<View>(activity!!.window.decorView)
        // The dialog is included only while it is still showing. Its window is drawn over the
        // activity's decor view.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { views += it.window!!.decorView }
        val root = views[0]
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (v in views) {
            // Saving and restoring the canvas keeps each view's translation from carrying over to
            // the next view.
            val save = canvas.save()
            // This centres each view on the activity's window, so a dialog window, which is
            // usually smaller, is drawn in the middle of the screen.
            canvas.translate((root.width - v.width) / 2f, (root.height - v.height) / 2f)
            v.draw(canvas)
            canvas.restoreToCount(save)
        }
        // The path is relative to the working directory. absoluteFile makes the printed path show
        // where the file actually went.
        val out = File("target/screen.png").absoluteFile
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $out")
    }
}
