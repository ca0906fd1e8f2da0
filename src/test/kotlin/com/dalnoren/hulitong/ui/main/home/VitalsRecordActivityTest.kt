/*
 * Drives VitalsRecordActivity under Robolectric by typing into its fields and clicking its
 * buttons. After each step it checks VitalsStore, the toasts, the history RecyclerView and the
 * JavaScript sent to the chart WebView. The activity is built once per test instance, and click()
 * idles the main looper so posted work has run before each assertion. The blood-pressure test
 * marks the chart page as finished by hand before saving, then reads the renderChart call that
 * carries the saved record and watches the same call drop it after deletion.
 */
package com.dalnoren.hulitong.ui.main.home

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.VitalsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VitalsRecordActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so every test body starts on a
     * live screen.
     */
    private val activity = Robolectric.buildActivity(VitalsRecordActivity::class.java).setup().get()

    /**
     * Idling the main looper runs whatever the click posted, such as toasts and list updates,
     * before the caller asserts.
     */
    private fun click(id: Int) { activity.findViewById<View>(id).performClick(); ShadowLooper.idleMainLooper() }
    private fun type(id: Int, s: String) = activity.findViewById<EditText>(id).setText(s)
    /**
     * A getter, so each read takes a fresh shadow and sees the latest loaded URL and evaluated
     * JavaScript.
     */
    private val chart get() = shadowOf(activity.findViewById<WebView>(R.id.webview_chart))

    @Test
    fun saveBpRedrawsHistoryAndChartThenDelete() {
        // The chart starts on blood pressure, passed to the page as the type=bp query parameter.
        assertEquals("file:///android_asset/echarts_chart.html?type=bp", chart.lastLoadedUrl)
        // Robolectric loads no page, so the client's page-finished callback is fired by hand; the
        // JavaScript checked later is evaluated after this point.
        chart.webViewClient.onPageFinished(activity.findViewById(R.id.webview_chart), chart.lastLoadedUrl)
        // A systolic of 300 is refused with the invalid-input toast and nothing reaches the store.
        type(R.id.et_systolic, "300"); type(R.id.et_diastolic, "80")
        click(R.id.btn_save_bp)
        assertEquals(activity.getString(R.string.vitals_input_invalid), ShadowToast.getTextOfLatestToast())
        assertTrue(VitalsStore.getAllVitals().isEmpty())

        // 128/82 with a note is accepted; single() then proves exactly one record was stored.
        type(R.id.et_systolic, "128"); type(R.id.et_diastolic, "82"); type(R.id.et_note_bp, "饭后")
        click(R.id.btn_save_bp)
        val saved = VitalsStore.getAllVitals().single()
        assertEquals(128, saved.systolic)
        assertEquals("饭后", saved.note)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_empty).visibility)

        val js = chart.lastEvaluatedJavascript
        // Chart points are labelled with the day as MM-dd in the default locale, so the expected
        // label is built the same way from today's date.
        val today = SimpleDateFormat("MM-dd", Locale.getDefault()).format(Date())
        assertTrue(js, js.startsWith("javascript:renderChart('bp', ["))
        // The saved reading must be the last element of the JSON array passed to renderChart, with
        // the keys date, sys and dia.
        assertTrue(js, js.endsWith("{\"date\":\"$today\",\"sys\":128,\"dia\":82}])"))

        val rv = activity.findViewById<RecyclerView>(R.id.rv_history)
        // submitList diffs on a background thread: wait for the row, then let the layout frame run.
        for (i in 0 until 100) { if (rv.adapter!!.itemCount > 0) break; Thread.sleep(20); ShadowLooper.idleMainLooper() }
        // Advancing one second lets the pending layout pass run, so the view holder at position 0
        // exists.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Taps delete on the first row, then confirms through the positive button of the
        // AlertDialog that opens.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.item_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // After deleting, the store is empty, the empty view shows again and the chart is redrawn
        // with no sys key left.
        assertTrue(VitalsStore.getAllVitals().isEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_empty).visibility)
        assertFalse(chart.lastEvaluatedJavascript.contains("\"sys\""))
    }

    @Test
    fun glucoseTabSavesAndRefusesOutOfRange() {
        // The glucose tab shows its own input block and hides the blood-pressure block.
        click(R.id.tab_glucose)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.input_glucose).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.input_bp).visibility)
        // A value of 0 is refused; 6.8 is then stored as a float under type "glucose" and shows
        // the success toast.
        type(R.id.et_glucose, "0")
        click(R.id.btn_save_glucose)
        assertEquals(activity.getString(R.string.vitals_input_invalid), ShadowToast.getTextOfLatestToast())
        type(R.id.et_glucose, "6.8")
        click(R.id.btn_save_glucose)
        assertEquals(6.8f, VitalsStore.getHistoryByType("glucose").single().glucose)
        assertEquals(activity.getString(R.string.vitals_save_success), ShadowToast.getTextOfLatestToast())
    }
}
