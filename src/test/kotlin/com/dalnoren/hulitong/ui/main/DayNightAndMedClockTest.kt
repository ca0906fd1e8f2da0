/*
 * Robolectric tests of the day-night and medicine-clock tabs against the shared stores. The first
 * test checks per-band medicine counts, a diary note saved on pause and read back by a fresh
 * fragment, and switching between the embedded Now and Rhythm child fragments. The second test
 * checks the period summary line as the clock's period buttons are tapped.
 */
package com.dalnoren.hulitong.ui.main

import android.view.View
import android.widget.EditText
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.hostFragment
import com.dalnoren.hulitong.text
import com.dalnoren.hulitong.util.CareFlowStore
import com.dalnoren.hulitong.util.CompanionRecord
import com.dalnoren.hulitong.util.CompanionRecordStore
import com.dalnoren.hulitong.util.DiaryStore
import com.dalnoren.hulitong.util.MedicineStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DayNightAndMedClockTest {

    @Test
    fun dayBandSavesItsDiaryNoteAndCountsItsMedicines() {
        // A morning medicine checked in for "早晨", so the dawn band shows 1 of 1 taken while the
        // night band shows the no-medicine text.
        val med = MedicineStore.MedicineItem(name = "氨氯地平", periodMorning = true)
        MedicineStore.addMedicine(med)
        MedicineStore.toggleCheckin(med.id, "早晨")
        val tab = DayNightFragment()
        val controller = hostFragment(tab)
        val root = tab.requireView()
        assertEquals("用药 1/1", root.findViewById<View>(R.id.band_dawn).text(R.id.band_med))
        assertEquals(root.context.getString(R.string.daynight_med_none), root.findViewById<View>(R.id.band_night).text(R.id.band_med))

        // The trailing space checks that the saved note is trimmed.
        root.findViewById<View>(R.id.band_afternoon).findViewById<EditText>(R.id.band_diary).setText("午睡一小时 ")
        // Pausing the host is what saves the band's note, stored under the "afternoon" period.
        controller.pause()
        assertEquals("午睡一小时", DiaryStore.getNote(period = "afternoon"))
        // A fresh fragment must load the note from the store, not from the previous view.
        val again = DayNightFragment()
        hostFragment(again)
        assertEquals("午睡一小时", again.requireView().findViewById<View>(R.id.band_afternoon).text(R.id.band_diary))

        // The segments swap the embedded Now and Rhythm pages.
        root.findViewById<View>(R.id.daynight_seg_rhythm).performClick()
        // Runs the segment's pending child transaction so the hidden states below are current.
        tab.childFragmentManager.executePendingTransactions()
        assertTrue(root.findViewById<View>(R.id.daynight_seg_rhythm).isSelected)
        // After the Rhythm segment is selected, Now is hidden and Rhythm is shown.
        assertEquals(listOf(true, false), listOf("daynight_embed_now", "daynight_embed_rhythm").map { tab.childFragmentManager.findFragmentByTag(it)!!.isHidden })
        // The segment selected again shows what changed while it was hidden.
        CompanionRecordStore.add(CompanionRecord("c", CareFlowStore.todayKey(), "散步", 20, "一般", "开心", startedAt = 0L, endedAt = 0L))
        root.findViewById<View>(R.id.daynight_seg_now).performClick()
        assertEquals("今天已陪伴 1 次", tab.childFragmentManager.findFragmentByTag("daynight_embed_now")!!.requireView().text(R.id.now_companion_sub))
    }

    @Test
    fun medicineClockShowsThePeriodTotals() {
        // Two morning medicines, one of which is also taken at noon. Only the first is checked in
        // for the morning.
        val a = MedicineStore.MedicineItem(name = "阿司匹林", periodMorning = true)
        listOf(a, MedicineStore.MedicineItem(name = "二甲双胍", periodMorning = true, periodNoon = true)).forEach { MedicineStore.addMedicine(it) }
        MedicineStore.toggleCheckin(a.id, "早晨")
        val tab = MedClockFragment()
        hostFragment(tab)
        val root = tab.requireView()
        // The morning summary counts both medicines with one taken. Noon has only the second one,
        // untaken. Evening has none, so the empty-period text is shown.
        assertEquals("共 2 种药，已服 1 种", root.text(R.id.med_clock_period_summary))
        root.findViewById<View>(R.id.med_clock_noon).performClick()
        assertEquals("共 1 种药，已服 0 种", root.text(R.id.med_clock_period_summary))
        root.findViewById<View>(R.id.med_clock_evening).performClick()
        assertEquals(root.context.getString(R.string.pill_period_empty), root.text(R.id.med_clock_period_summary))
        // The medication list is embedded as a child fragment under this tag.
        assertTrue(tab.childFragmentManager.findFragmentByTag("med_clock_embed_medication") is MedicationFragment)
    }
}
