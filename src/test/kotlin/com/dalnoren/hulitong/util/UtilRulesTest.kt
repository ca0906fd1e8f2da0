/*
 * Checks util rules on Robolectric, where MMKV runs on the SharedPreferences stub. MMKVStore's
 * writes must be visible to a raw "app_store" MMKV handle. MedicineStore must count slots and
 * check-ins per period and move yesterday's check-ins into history on the next read. parseSlotKey
 * must split at the first separator. SeedGson must fill lesson defaults. SeedStore must seed once,
 * reseed when the stored asset version changes, and keep favorites when it does.
 */
package com.dalnoren.hulitong.util

import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilRulesTest {

    @Test
    fun mmkvStoreKeepsValuesAcrossInstances() {
        MMKVStore.putDouble("d", 36.6)
        MMKVStore.putString("s", "血压")
        // A second handle with the id "app_store" reads what MMKVStore wrote. This ties MMKVStore
        // to that id.
        val other = MMKV.mmkvWithID("app_store")
        // A delta of 0.0 demands an exact match. The stub stores doubles as raw bits, so nothing
        // is lost.
        assertEquals(36.6, other.decodeDouble("d", 0.0), 0.0)
        assertEquals("血压", other.decodeString("s", ""))
        MMKVStore.remove("s")
        assertFalse(MMKVStore.contains("s"))
        // After removal, getString falls back to the given default.
        assertEquals("dflt", MMKVStore.getString("s", "dflt"))
    }

    @Test
    fun medicineCheckinsArchiveTheDayBeforeAndCountPerPeriod() {
        val med = MedicineStore.MedicineItem(id = "m1", name = "降压药", periodMorning = true, periodNight = true)
        MedicineStore.addMedicine(med)
        MedicineStore.addMedicine(MedicineStore.MedicineItem(id = "m2", name = "钙片", periodMorning = true))
        // 早晨 has m1 and m2, so 2. 睡前 has only m1, so 1.
        assertEquals(mapOf("早晨" to 2, "睡前" to 1), MedicineStore.getTotalSlotsByPeriod())

        MedicineStore.toggleCheckin("m1", "早晨")
        assertTrue(MedicineStore.isPeriodChecked("m1", "早晨"))
        // Three slots, one checked, leaves 2 pending.
        assertEquals(2, MedicineStore.getTodayPendingMedicineCount())
        assertEquals(listOf("早晨" to true, "睡前" to false), med.getAllPeriodsWithStatus())

        // Pretend today's list was written yesterday: the next read archives it into history.
        val yesterday = MedicineStore.getDateKey(-1)
        // Overwrites the stored check-in date with yesterday's key. The next read then treats the
        // current check-ins as yesterday's.
        MMKVStore.putString("medication_checkin_date", yesterday)
        // The rollover leaves today empty. The archive holds m1's morning check-in under
        // yesterday's key.
        assertEquals(0, MedicineStore.getTodayCheckedCount())
        assertEquals(mapOf("早晨" to 1), MedicineStore.getCheckinByPeriodForDate(yesterday))
        assertTrue(MedicineStore.isPeriodCheckedOnDate(yesterday, "m1", "早晨"))
        // getRecentCheckinDays(7) is keyed by date key. Yesterday has one check-in.
        assertEquals(1, MedicineStore.getRecentCheckinDays(7)[yesterday])

        // Toggling a past date unchecks a slot that is already checked.
        MedicineStore.toggleCheckinOnDate(yesterday, "m1", "早晨")
        assertFalse(MedicineStore.isPeriodCheckedOnDate(yesterday, "m1", "早晨"))
    }

    @Test
    fun slotKeysSplitAtTheFirstSeparator() {
        // slotKey and parseSlotKey must round-trip an id and a period.
        assertEquals("a" to "早晨", parseSlotKey(MedicineStore.slotKey("a", "早晨")))
        assertEquals("a" to "b|c", parseSlotKey("a|b|c"))
        // A key with no separator, an empty id or an empty period gives null.
        assertNull(parseSlotKey("ab"))
        assertNull(parseSlotKey("|b"))
        assertNull(parseSlotKey("a|"))
    }

    @Test
    fun lessonParsingFillsDefaultsAndRereadsBadBlocks() {
        // A null title becomes "", and a blank coverIcon takes the default. The missing coverColor
        // and readTime take their defaults too. The quote block whose text is an array is still
        // kept, which is why the lesson has 2 blocks.
        val lessons = SeedGson.lessonsFrom(
            """[{"id":"x","title":null,"coverIcon":"  ","blocks":[{"type":"tip","text":"t"},{"type":"quote","text":["bad"]}]}]"""
        )
        val l = lessons.single()
        assertEquals("", l.title)
        assertEquals("ico_lesson_chronic", l.coverIcon)
        assertEquals("#F3E8FB", l.coverColor)
        assertEquals(5, l.readTime)
        assertEquals(LessonStore.BlockType.TIP, l.blocks[0].blockType())
        assertEquals(2, l.blocks.size)
        // A top-level element that is not an object yields no lessons.
        assertTrue(SeedGson.lessonsFrom("[1]").isEmpty())
    }

    @Test
    fun lessonsSeedOnceAndReseedOnANewAssetVersion() {
        val ctx = RuntimeEnvironment.getApplication()
        // The first call seeds and returns true. The second finds the data already seeded and
        // returns false.
        assertTrue(SeedStore.seedAllIfNeeded(ctx))
        assertFalse(SeedStore.seedAllIfNeeded(ctx))
        val first = LessonStore.getAll().first()
        assertTrue(first.blocks.isNotEmpty())
        // Mark a favorite before wiping the lessons. The reseed below must keep it.
        LessonStore.setFavorite(first.id, true)

        LessonStore.saveAll(emptyList())
        // With lesson_asset_ver set to 1, the refresh reseeds the emptied list.
        MMKVStore.putInt("lesson_asset_ver", 1)
        SeedStore.refreshLessonsIfAssetUpdated(ctx)
        assertTrue(LessonStore.count() > 0)
        assertTrue(LessonStore.isFavorite(first.id))

        LessonStore.saveAll(emptyList())
        // The previous refresh stored the current version, so this one leaves the emptied list
        // alone.
        SeedStore.refreshLessonsIfAssetUpdated(ctx)
        assertEquals(0, LessonStore.count())
    }
}
