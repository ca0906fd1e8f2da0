/*
 * Exercises MedicationActivity's add, edit and delete dialogs and their validation. Helpers click
 * and then idle the looper, take the latest AlertDialog and read its content view by child index.
 * They also press the dialog's positive button and pick a period band from med_period_sections.
 * The tests read results back from MedicineStore's list and today's checked count.
 */
package com.dalnoren.hulitong.ui.main.home

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.MedicineStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MedicationActivityTest {

    /**
     * JUnit creates a new test class instance for each test, so each test gets a freshly set-up
     * activity.
     */
    private val activity = Robolectric.buildActivity(MedicationActivity::class.java).setup().get()

    /**
     * Idling after each click lets dialog and list changes queued by the click run before
     * assertions.
     */
    private fun click(v: View) { v.performClick(); ShadowLooper.idleMainLooper() }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    /** The editor form: captions at even indexes, then name, dosage, period chip row, notes. */
    private fun form() = shadowOf(dialog()).view as LinearLayout
    private fun save() = click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
    private fun band(i: Int) = activity.findViewById<LinearLayout>(R.id.med_period_sections).getChildAt(i)

    @Test
    fun addEditAndDeleteMedicine() {
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.med_empty_box).visibility)
        click(activity.findViewById(R.id.med_add_btn))
        (form().getChildAt(3) as EditText).setText("1 片")
        // The dosage at index 3 is filled and the name at index 1 is left blank, so the save is
        // refused for the name.
        save()
        assertEquals(activity.getString(R.string.med_validation_name), ShadowToast.getTextOfLatestToast())
        assertTrue(MedicineStore.getMedicineList().isEmpty())

        // The refused form stays open with the dosage typed; it closes on a save.
        assertTrue(dialog().isShowing)
        (form().getChildAt(1) as EditText).setText("氨氯地平")
        // Clicking the third period chip adds 晚间 to the default selection, giving 早晨 and 晚间.
        click((form().getChildAt(5) as LinearLayout).getChildAt(2))
        save()
        assertFalse(dialog().isShowing)
        val added = MedicineStore.getMedicineList().single()
        assertEquals(listOf("早晨", "晚间"), added.periods())
        assertEquals("1 片", added.dosage)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.med_empty_box).visibility)
        // The medicine appears in band 2 and, as the edit click below shows, in band 0, while band
        // 1 shows the empty text.
        assertEquals("氨氯地平", band(2).findViewById<TextView>(R.id.med_row_name).text.toString())
        assertEquals(activity.getString(R.string.med_period_band_empty),
            (band(1).findViewById<LinearLayout>(R.id.med_period_list).getChildAt(0) as TextView).text.toString())

        click(band(0).findViewById(R.id.med_row_edit))
        assertEquals("氨氯地平", (form().getChildAt(1) as EditText).text.toString())
        (form().getChildAt(1) as EditText).setText("苯磺酸氨氯地平")
        save()
        val edited = MedicineStore.getMedicineList().single()
        // The edit keeps the same id, so it updates the existing entry instead of adding a new
        // one.
        assertEquals(added.id, edited.id)
        assertEquals("苯磺酸氨氯地平", edited.name)

        // A checkin for 早晨 is made first, so the delete must also bring today's checked count back
        // to 0.
        MedicineStore.toggleCheckin(edited.id, "早晨")
        click(band(0).findViewById(R.id.med_row_delete))
        // The delete asks for confirmation, and save presses that dialog's positive button.
        save()
        assertTrue(MedicineStore.getMedicineList().isEmpty())
        assertEquals(0, MedicineStore.getTodayCheckedCount())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.med_empty_box).visibility)
    }

    @Test
    fun unselectingEveryPeriodIsRefused() {
        click(activity.findViewById(R.id.med_add_btn))
        (form().getChildAt(1) as EditText).setText("二甲双胍")
        // Clicking chip 0 unselects the only default period, leaving no period chosen.
        click((form().getChildAt(5) as LinearLayout).getChildAt(0))
        save()
        assertEquals(activity.getString(R.string.med_validation_period), ShadowToast.getTextOfLatestToast())
        assertTrue(MedicineStore.getMedicineList().isEmpty())
    }
}
