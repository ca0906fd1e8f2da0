package com.dalnoren.hulitong.ui.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.main.home.EmergencyContactActivity
import com.dalnoren.hulitong.ui.settings.SettingsActivity
import com.dalnoren.hulitong.ui.widget.TabFragmentShell
import com.dalnoren.hulitong.util.CompanionRecordStore
import com.dalnoren.hulitong.util.FamilyMessageStore
import com.dalnoren.hulitong.util.FamilyNotifyConfig
import com.dalnoren.hulitong.util.FamilyNotifyStore
import com.dalnoren.hulitong.util.FamilyRole
import com.dalnoren.hulitong.util.FamilyRoleStore
import com.dalnoren.hulitong.util.ProfileStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tab screen for family contacts, messages, notification settings and caregiving counts;
 * refreshData rebuilds every data-driven section from the stores, while the settings fold, role
 * chips and notify checkboxes are wired once when the view is created.
 */
class FamilyFragment : Fragment(), Refreshable {

    /**
     * Kept only in this field, so a recreated fragment starts folded again and the body's first
     * visibility comes from the layout.
     */
    private var settingsExpanded = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return TabFragmentShell.inflateWrapped(
            inflater,
            container,
            R.layout.fragment_family,
            R.drawable.bg_tab_person
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabFragmentShell.attachPromo(
            view,
            R.drawable.img_tab_promo_record,
            R.string.tab_promo_family_title,
            R.string.tab_promo_family_subtitle
        )
        // Listeners and one-time bindings come first, then refreshData fills the data sections; on
        // first show onResume runs refreshData again, so every bind method must clear and rebuild
        // its views rather than append.
        view.findViewById<TextView>(R.id.family_edit_contacts).setOnClickListener {
            startActivity(Intent(requireContext(), EmergencyContactActivity::class.java))
        }
        bindSettingsFold(view)
        bindRoleRow(view)
        // Called only here, not from refreshData, so the checkboxes take the stored config at view
        // creation and then track the user's own taps.
        bindNotifyToggles(view)
        refreshData()
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    override fun refreshData() {
        // Returns without work when there is no view, for example if refreshData is called before
        // onCreateView or after the view is destroyed.
        val root = view ?: return
        // Runs before bindNotifyLogs so any log entries it adds show up in this same pass.
        FamilyNotifyStore.evaluateAndLog()
        bindMemberCards(root)
        bindContacts(root)
        bindMessages(root)
        bindNotifyLogs(root)
        bindContribution(root)
        bindRoleHint(root)
    }

    private fun bindSettingsFold(root: View) {
        val body = root.findViewById<View>(R.id.family_settings_body)
        root.findViewById<View>(R.id.family_settings_fold).setOnClickListener {
            // Toggles between VISIBLE and GONE, so a collapsed body takes no layout space.
            settingsExpanded = !settingsExpanded
            body.visibility = if (settingsExpanded) View.VISIBLE else View.GONE
        }
        // All four settings entries open the same SettingsActivity with no extras.
        val openSettings = { startActivity(Intent(requireContext(), SettingsActivity::class.java)) }
        root.findViewById<View>(R.id.family_settings_account).setOnClickListener { openSettings() }
        root.findViewById<View>(R.id.family_settings_appearance).setOnClickListener { openSettings() }
        root.findViewById<View>(R.id.family_settings_data).setOnClickListener { openSettings() }
        root.findViewById<View>(R.id.family_settings_about).setOnClickListener { openSettings() }
    }

    private fun bindRoleRow(root: View) {
        val row = root.findViewById<LinearLayout>(R.id.family_role_row)
        // Clearing first lets a chip click call this method again without duplicating chips.
        row.removeAllViews()
        val current = FamilyRoleStore.get()
        val dp = resources.displayMetrics.density
        // One chip per enum value in declaration order; because the when is used as a value it
        // must cover every FamilyRole, so a new role needs a label branch here before this
        // compiles.
        FamilyRole.values().forEach { role ->
            val label = when (role) {
                FamilyRole.COMPANION -> getString(R.string.family_role_companion)
                FamilyRole.PRIMARY -> getString(R.string.family_role_primary)
                FamilyRole.REMOTE -> getString(R.string.family_role_remote)
            }
            val chip = TextView(requireContext()).apply {
                text = label
                textSize = 12f
                // Converts dp to pixels; at density 2.0 this gives 24px horizontal and 16px
                // vertical padding.
                val px = (12 * dp).toInt()
                val py = (8 * dp).toInt()
                setPadding(px, py, px, py)
                val selected = role == current
                setBackgroundResource(
                    if (selected) R.drawable.bg_chip_filter_selected else R.drawable.bg_chip_filter_unselected
                )
                setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        if (selected) R.color.white else R.color.text_dark
                    )
                )
                // Saves the role, then rebuilds the row so the highlight moves and refreshes the
                // hint, which depends on the saved role.
                setOnClickListener {
                    FamilyRoleStore.set(role)
                    bindRoleRow(root)
                    bindRoleHint(root)
                }
            }
            row.addView(
                chip,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (8 * dp).toInt() }
            )
        }
    }

    private fun bindRoleHint(root: View) {
        val hint = root.findViewById<TextView>(R.id.family_role_hint)
        // The hint is shown only while the saved role is REMOTE.
        hint.visibility = if (FamilyRoleStore.get() == FamilyRole.REMOTE) View.VISIBLE else View.GONE
        hint.text = getString(R.string.family_role_remote_hint)
    }

    private fun bindMemberCards(root: View) {
        val container = root.findViewById<LinearLayout>(R.id.family_member_cards)
        container.removeAllViews()
        // The placeholder contact is used only for these cards; bindContacts shows its empty state
        // instead when there are no contacts.
        val contacts = buildContacts().ifEmpty {
            listOf(Contact("姐姐", "女儿", ""))  // 默认示意
        }
        contacts.forEach { c ->
            val count = CompanionRecordStore.countByNoteThisWeek(c.name)
            val row = TextView(requireContext()).apply {
                text = getString(R.string.family_member_card_fmt, c.name, c.relation, count)
                textSize = 14f
                setPadding(0, (6 * resources.displayMetrics.density).toInt(), 0, 0)
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            }
            container.addView(row)
        }
        // 本人卡片
        val self = TextView(requireContext()).apply {
            // The self card is always added last and counts records noted "我", the same sender
            // literal used when sending messages and excluded in bindContribution.
            val myCount = CompanionRecordStore.countByNoteThisWeek("我")
            text = getString(R.string.family_member_card_fmt, "我", getString(R.string.family_role_companion), myCount)
            textSize = 14f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.primary))
        }
        container.addView(self)
    }

    private fun bindContacts(root: View) {
        val contacts = buildContacts()
        // The first built contact is the primary: contact 1 if it has a name or phone, otherwise
        // contact 2.
        val primary = contacts.firstOrNull()
        val name = root.findViewById<TextView>(R.id.family_primary_name)
        val phone = root.findViewById<TextView>(R.id.family_primary_phone)
        val call = root.findViewById<Button>(R.id.family_call_primary)
        val empty = root.findViewById<TextView>(R.id.family_empty)
        val list = root.findViewById<LinearLayout>(R.id.family_contact_list)

        // With no contacts the call button is disabled and the list cleared, and the early return
        // skips binding a click listener.
        if (primary == null) {
            name.text = getString(R.string.family_empty)
            phone.text = getString(R.string.family_primary_placeholder)
            call.isEnabled = false
            empty.visibility = View.VISIBLE
            list.removeAllViews()
            return
        }
        empty.visibility = View.GONE
        name.text = getString(R.string.person_emergency_c1_relation_fmt, primary.name, primary.relation)
        // A contact saved with a name but no phone shows the placeholder and gets a disabled call
        // button.
        phone.text = primary.phone.ifBlank { getString(R.string.family_primary_placeholder) }
        call.isEnabled = primary.phone.isNotBlank()
        // Reassigned on every refresh, replacing the old listener, so it always dials the current
        // primary.
        call.setOnClickListener { dial(primary.phone) }

        list.removeAllViews()
        // The full list repeats the primary contact below its header.
        contacts.forEach { list.addView(buildRow(it)) }
    }

    private fun bindMessages(root: View) {
        val list = root.findViewById<LinearLayout>(R.id.family_message_list)
        val unreadView = root.findViewById<TextView>(R.id.family_mailbox_unread)
        list.removeAllViews()
        val unread = FamilyMessageStore.unreadCount()
        // Blank text when nothing is unread, so no zero count is shown.
        unreadView.text = if (unread > 0) {
            getString(R.string.family_mailbox_unread_fmt, unread)
        } else ""
        // A message at 2:07 pm on 5 March renders its time as "3/5 14:07".
        val fmt = SimpleDateFormat("M/d HH:mm", Locale.CHINA)
        // Only the first ten messages in the store's order are shown.
        FamilyMessageStore.getAll().take(10).forEach { m ->
            val row = TextView(requireContext()).apply {
                text = getString(
                    R.string.family_message_item_fmt,
                    m.fromName,
                    fmt.format(Date(m.at)),
                    m.content,
                    if (m.read) "" else getString(R.string.family_message_unread_tag)
                )
                textSize = 13f
                setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
                setTextColor(
                    ContextCompat.getColor(
                        context,
                        if (m.read) R.color.text_secondary else R.color.text_primary
                    )
                )
                // Marks the message read and rebuilds the list so its color and unread tag update;
                // the rebuild also rebinds the send button.
                setOnClickListener {
                    FamilyMessageStore.markRead(m.id)
                    bindMessages(root)
                }
            }
            list.addView(row)
        }
        val input = root.findViewById<EditText>(R.id.family_message_input)
        // Set anew on each bindMessages call; setOnClickListener replaces the earlier listener, so
        // one tap sends once.
        root.findViewById<View>(R.id.family_message_send)?.setOnClickListener {
            // Trimming makes whitespace-only input count as empty, so nothing is sent.
            val text = input.text?.toString()?.trim().orEmpty()
            if (text.isNotEmpty()) {
                // Sender "我" matches the literal that bindContribution excludes, so the user's own
                // messages are not counted as family messages.
                FamilyMessageStore.add("我", text, true)
                input.setText("")
                bindMessages(root)
            }
        }
    }

    private fun bindNotifyToggles(root: View) {
        val cfg = FamilyNotifyStore.getConfig()
        // Each toggle gets a lambda that copies the config with just its own field changed.
        bindToggle(root, R.id.family_notify_bp, cfg.watchBp) { c, v -> c.copy(watchBp = v) }
        bindToggle(root, R.id.family_notify_mood, cfg.watchMood) { c, v -> c.copy(watchMood = v) }
        bindToggle(root, R.id.family_notify_med, cfg.watchMed) { c, v -> c.copy(watchMed = v) }
    }

    private fun bindToggle(
        root: View,
        id: Int,
        checked: Boolean,
        update: (FamilyNotifyConfig, Boolean) -> FamilyNotifyConfig
    ) {
        val box = root.findViewById<CheckBox>(id)
        // The checked state is set before the listener is attached, so this initial value does not
        // trigger a save.
        box.isChecked = checked
        box.setOnCheckedChangeListener { _, on ->
            val cur = FamilyNotifyStore.getConfig()
            FamilyNotifyStore.saveConfig(update(cur, on))
        }
    }

    private fun bindNotifyLogs(root: View) {
        val list = root.findViewById<LinearLayout>(R.id.family_notify_log)
        list.removeAllViews()
        // Only the first five logs in the store's order are listed.
        FamilyNotifyStore.getLogs().take(5).forEach { log ->
            list.addView(TextView(requireContext()).apply {
                text = log.title
                textSize = 12f
                setTextColor(ContextCompat.getColor(context, R.color.text_gray))
            })
        }
    }

    private fun bindContribution(root: View) {
        val week = CompanionRecordStore.countThisWeek()
        // Counts every stored message not sent as "我", with no time limit, while the week figure
        // counts only this week's records.
        val family = FamilyMessageStore.getAll().count { it.fromName != "我" }
        root.findViewById<TextView>(R.id.family_contribution).text =
            getString(R.string.family_contribution_fmt, week, family)
    }

    private data class Contact(val name: String, val relation: String, val phone: String)

    /**
     * Builds at most two contacts from the profile; a slot is included when its name or phone is
     * non-blank, and its relation may still be blank.
     */
    private fun buildContacts(): List<Contact> {
        val contacts = mutableListOf<Contact>()
        val c1Name = ProfileStore.contact1Name
        val c1Phone = ProfileStore.contact1Phone
        val c1Rel = ProfileStore.contact1Relation
        if (c1Name.isNotBlank() || c1Phone.isNotBlank()) {
            // A slot with only a phone gets the fallback name "联系人1".
            contacts.add(Contact(c1Name.ifBlank { "联系人1" }, c1Rel, c1Phone))
        }
        val c2Name = ProfileStore.contact2Name
        val c2Phone = ProfileStore.contact2Phone
        val c2Rel = ProfileStore.contact2Relation
        if (c2Name.isNotBlank() || c2Phone.isNotBlank()) {
            contacts.add(Contact(c2Name.ifBlank { "联系人2" }, c2Rel, c2Phone))
        }
        return contacts
    }

    private fun buildRow(contact: Contact): View {
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.topMargin = (8 * resources.displayMetrics.density).toInt()
            layoutParams = lp

            val nameView = TextView(context).apply {
                text = getString(R.string.person_emergency_c1_relation_fmt, contact.name, contact.relation)
                // Zero width with weight 1 lets the name take the leftover width and pushes the
                // phone to the row's end.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            addView(nameView)

            val phoneView = TextView(context).apply {
                text = contact.phone
                setTextColor(ContextCompat.getColor(context, R.color.primary))
                // A blank phone leaves the label empty, and dial returns early if it is tapped.
                setOnClickListener { dial(contact.phone) }
            }
            addView(phoneView)
        }
    }

    private fun dial(phone: String) {
        // Guards both the call button and row taps against launching the dialer with an empty
        // number.
        if (phone.isBlank()) return
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user, so no call permission is needed.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
        startActivity(intent)
    }
}
