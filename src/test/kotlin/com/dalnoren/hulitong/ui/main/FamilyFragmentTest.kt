/*
 * Robolectric tests of the family tab against its stores: the mailbox (blank input, sending,
 * marking read), the notification switches and their log, the sample member card, and the role
 * chips. familyTab hosts a new fragment in a new activity on every call. A second call therefore
 * shows only what was persisted, which is how these tests check saved state.
 */
package com.dalnoren.hulitong.ui.main

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.hostFragment
import com.dalnoren.hulitong.text
import com.dalnoren.hulitong.util.FamilyMessageStore
import com.dalnoren.hulitong.util.FamilyNotifyStore
import com.dalnoren.hulitong.util.FamilyRole
import com.dalnoren.hulitong.util.FamilyRoleStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyFragmentTest {

    /**
     * A new fragment and host each time, so the view is built from the stores and not from earlier
     * view state.
     */
    private fun familyTab(): View {
        val f = FamilyFragment()
        hostFragment(f)
        return f.requireView()
    }

    @Test
    fun mailboxSendsIgnoresBlankAndMarksRead() {
        // The seed provides two messages, one of them unread.
        FamilyMessageStore.ensureSeed()
        val root = familyTab()
        val list = root.findViewById<LinearLayout>(R.id.family_message_list)
        assertEquals(2, list.childCount)
        assertEquals("1 条未读", root.text(R.id.family_mailbox_unread))

        val input = root.findViewById<EditText>(R.id.family_message_input)
        val send = root.findViewById<Button>(R.id.family_message_send)
        // Input of only spaces sends nothing, so the store still holds two messages.
        input.setText("   ")
        send.performClick()
        assertEquals(2, FamilyMessageStore.getAll().size)

        input.setText("今晚我来值班")
        send.performClick()
        // The sent message adds a third row and clears the input. It becomes the first entry in
        // the store. The contribution line now counts one family message.
        assertEquals(3, list.childCount)
        assertEquals("", input.text.toString())
        assertEquals("今晚我来值班", FamilyMessageStore.getAll()[0].content)
        assertTrue(root.text(R.id.family_contribution).endsWith("家人留言 1 条"))

        // The sister's seeded message is the unread one, last in the list.
        val unread = list.getChildAt(2) as TextView
        assertTrue(unread.text.contains(root.context.getString(R.string.family_message_unread_tag)))
        // Tapping the unread row marks it read. The unread counter text becomes empty and the row
        // is redrawn without the unread tag.
        unread.performClick()
        assertEquals(0, FamilyMessageStore.unreadCount())
        assertEquals("", root.text(R.id.family_mailbox_unread))
        assertFalse((list.getChildAt(2) as TextView).text.contains(root.context.getString(R.string.family_message_unread_tag)))
    }

    @Test
    fun notifyTogglesPersistAndLogListsReminders() {
        var root = familyTab()
        val mood = root.findViewById<CheckBox>(R.id.family_notify_mood)
        // The mood watch is on before any toggle.
        assertTrue(mood.isChecked)
        // No mood stamped today, so the mood watch logged its reminder on display, once for the day.
        val log = root.findViewById<LinearLayout>(R.id.family_notify_log)
        // Exactly one log entry, the mood reminder.
        assertEquals(1, log.childCount)
        assertEquals("今日尚未记录心情，建议抽空陪伴", (log.getChildAt(0) as TextView).text.toString())

        // Each checkbox click saves to the notify config at once. The medicine watch is not
        // touched and stays on.
        mood.performClick()
        root.findViewById<CheckBox>(R.id.family_notify_bp).performClick()
        val cfg = FamilyNotifyStore.getConfig()
        assertFalse(cfg.watchMood)
        assertFalse(cfg.watchBp)
        assertTrue(cfg.watchMed)

        // Counted before reopening so the rebuilt tab can be checked for adding no new log
        // entries.
        val before = FamilyNotifyStore.getLogs().size
        root = familyTab()
        assertFalse(root.findViewById<CheckBox>(R.id.family_notify_mood).isChecked)
        assertFalse(root.findViewById<CheckBox>(R.id.family_notify_bp).isChecked)
        assertTrue(root.findViewById<CheckBox>(R.id.family_notify_med).isChecked)
        // With mood off and no medicines pending, nothing new is logged.
        assertEquals(before, FamilyNotifyStore.getLogs().size)
    }

    @Test
    fun sampleCardWithoutRecordsShowsNoSession() {
        val cards = familyTab().findViewById<LinearLayout>(R.id.family_member_cards)
        // With no companion records, the sample member's weekly count is zero.
        assertEquals("姐姐（女儿）· 本周陪伴 0 次", (cards.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun roleChipsPersistAndRemoteShowsHint() {
        var root = familyTab()
        var row = root.findViewById<LinearLayout>(R.id.family_role_row)
        // Three role chips. The hint is hidden for the starting role.
        assertEquals(3, row.childCount)
        assertEquals(View.GONE, root.findViewById<View>(R.id.family_role_hint).visibility)

        // The third chip selects REMOTE and shows the hint. The row still has three chips after it
        // is redrawn.
        row.getChildAt(2).performClick()
        assertEquals(FamilyRole.REMOTE, FamilyRoleStore.get())
        assertEquals(3, row.childCount)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.family_role_hint).visibility)

        // Reopening keeps REMOTE and its hint. Then the second chip switches to PRIMARY, which
        // hides the hint.
        root = familyTab()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.family_role_hint).visibility)
        row = root.findViewById(R.id.family_role_row)
        row.getChildAt(1).performClick()
        assertEquals(FamilyRole.PRIMARY, FamilyRoleStore.get())
        assertEquals(View.GONE, root.findViewById<View>(R.id.family_role_hint).visibility)
    }
}
