/*
 * Shows a personal tab with a profile header and condition tags, the latest vitals, emergency
 * contacts with dial buttons, recent schedule cards and a swipeable pager of story notes that the
 * user can add to. PersonViewModel LiveData feeds the update methods, and each one clears its
 * container and rebuilds its child views in code, so a repeated emission replaces what is shown
 * instead of adding to it. Story notes skip the view model: they are read from and written to
 * StoryNoteStore directly. onResume goes through refreshData, which asks the view model to reload
 * and pushes the current note list back into the pager.
 */
package com.dalnoren.hulitong.ui.main.person

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.main.Refreshable
import com.dalnoren.hulitong.ui.main.home.ScheduleActivity
import com.dalnoren.hulitong.ui.profile.ProfileSetupActivity
import com.dalnoren.hulitong.ui.profile.ProfileViewActivity
import com.dalnoren.hulitong.ui.widget.TabFragmentShell
import com.dalnoren.hulitong.util.ProfileStore
import com.dalnoren.hulitong.util.ScheduleStore
import com.dalnoren.hulitong.util.StoryNote
import com.dalnoren.hulitong.util.StoryNoteStore

class PersonFragment : Fragment(), Refreshable {

    /**
     * The view model is scoped to this fragment, so it and its LiveData survive configuration
     * changes while the view is rebuilt.
     */
    private val vm: PersonViewModel by viewModels()
    private var teamExpanded = false
    /**
     * Stays null until bindStorySection runs, which is why refreshStoryPager calls submit through
     * a safe call.
     */
    private var storyAdapter: StoryPagerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TabFragmentShell.inflateWrapped(
            inflater,
            container,
            R.layout.fragment_person,
            R.drawable.bg_tab_person
        )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before bindStorySection reads StoryNoteStore.getAll, so whatever it sets up is
        // already in the store when the pager is first filled.
        StoryNoteStore.ensureDefaults()
        TabFragmentShell.attachPromo(
            view,
            R.drawable.img_tab_promo_mine,
            R.string.tab_promo_mine_title,
            R.string.tab_promo_mine_subtitle
        )

        // 查看档案
        view.findViewById<Button>(R.id.person_view_profile).setOnClickListener {
            // This button and the empty-state action below route the same way: a filled profile
            // opens the read-only view, and otherwise the setup screen opens.
            if (ProfileStore.isProfileFilled()) {
                startActivity(Intent(requireContext(), ProfileViewActivity::class.java))
            } else {
                startActivity(Intent(requireContext(), ProfileSetupActivity::class.java))
            }
        }

        // 补充档案（空态入口）
        view.findViewById<Button>(R.id.person_health_empty_action).setOnClickListener {
            if (ProfileStore.isProfileFilled()) {
                startActivity(Intent(requireContext(), ProfileViewActivity::class.java))
            } else {
                startActivity(Intent(requireContext(), ProfileSetupActivity::class.java))
            }
        }

        // 最近团队：新建排班
        view.findViewById<Button>(R.id.person_team_create).setOnClickListener {
            startActivity(Intent(requireContext(), ScheduleActivity::class.java))
        }
        view.findViewById<TextView>(R.id.person_team_toggle).setOnClickListener {
            teamExpanded = !teamExpanded
            updateTeamList(view)
        }

        // 观察数据
        vm.profile.observe(viewLifecycleOwner) { updateProfileHeader(view, it) }
        // A null snapshot switches the section to its empty state and shows the action that opens
        // the profile screens.
        vm.vitalSnapshot.observe(viewLifecycleOwner) { updateVitals(view, it) }
        // The emitted list is ignored, because updateTeamList reads vm.recentSchedules.value
        // itself and the toggle click can call it without a value.
        vm.recentSchedules.observe(viewLifecycleOwner) { updateTeamList(view) }
        // A second observer on the same LiveData that ignores the emitted profile and pulls both
        // contacts from the view model on every profile change.
        vm.profile.observe(viewLifecycleOwner) { updateEmergencyContacts(view) }

        bindStorySection(view)
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    /**
     * Also called from outside through Refreshable; view can be null when the fragment has no view
     * yet or it was destroyed, and then only the view model reloads.
     */
    override fun refreshData() {
        vm.refresh()
        view?.let { refreshStoryPager(it) }
    }

    private fun bindStorySection(view: View) {
        // The adapter starts with a snapshot of the store and is refilled later through submit.
        storyAdapter = StoryPagerAdapter(StoryNoteStore.getAll())
        val pager = view.findViewById<ViewPager2>(R.id.person_story_pager)
        pager.adapter = storyAdapter
        view.findViewById<Button>(R.id.person_story_add).setOnClickListener {
            val input = view.findViewById<EditText>(R.id.person_story_input)
            // Null text becomes an empty string, and surrounding whitespace is trimmed, so a blank
            // or spaces-only entry is dropped by the next check.
            val body = input.text?.toString().orEmpty().trim()
            if (body.isEmpty()) return@setOnClickListener
            // Builds the title from the first 12 characters and adds an ellipsis only when text
            // was cut off: a 20-character body gives its first 12 characters plus "…", while a
            // body of exactly 12 characters is used unchanged.
            val title = body.take(12).let { if (body.length > 12) "$it…" else it }
            StoryNoteStore.add(title, body)
            // The input is cleared only after the note is stored.
            input.setText("")
            refreshStoryPager(view)
            // The new note is first, so the pager turns to it.
            view.findViewById<ViewPager2>(R.id.person_story_pager).currentItem = 0
        }
    }

    private fun refreshStoryPager(view: View) {
        val pager = view.findViewById<ViewPager2>(R.id.person_story_pager)
        // Replaces the whole list, so a note added or removed elsewhere shows up on the next
        // resume.
        storyAdapter?.submit(StoryNoteStore.getAll())
        // Set again only if it changed, so a resume keeps the page the user is on.
        if (pager.adapter !== storyAdapter) pager.adapter = storyAdapter
    }

    private class StoryPagerAdapter(
        private var items: List<StoryNote>
    ) : RecyclerView.Adapter<StoryPagerAdapter.Holder>() {

        /**
         * Swaps the backing list and calls notifyDataSetChanged, which rebinds every page rather
         * than animating single changes.
         */
        fun submit(list: List<StoryNote>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_story_note, parent, false)
            )

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Position always comes from the current items list, so a submit must be followed by
            // the notify call before the pager binds again.
            val note = items[position]
            // The title passes through a formatted string resource with the note title as its
            // argument.
            holder.title.text = holder.itemView.context.getString(
                R.string.story_card_title_fmt,
                note.title
            )
            holder.excerpt.text = note.excerpt
        }

        override fun getItemCount(): Int = items.size

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.story_item_title)
            val excerpt: TextView = view.findViewById(R.id.story_item_excerpt)
        }
    }

    // ── 基础信息头部 ──────────────────────────────────────────────────────────

    private fun updateProfileHeader(view: View, profile: PersonProfile) {
        // For an unfilled profile, the default nickname fills the name, its first character fills
        // the avatar, the info line is blanked and any earlier tags are removed, so nothing from a
        // previously filled profile stays on screen.
        if (!profile.filled) {
            view.findViewById<TextView>(R.id.person_name).text =
                getString(R.string.cfg_default_nick)
            view.findViewById<TextView>(R.id.person_basic_info).text = ""
            view.findViewById<TextView>(R.id.person_avatar).text =
                getString(R.string.cfg_default_nick).take(1)
            val tagsContainer = view.findViewById<LinearLayout>(R.id.person_tags_container)
            tagsContainer.removeAllViews()
            return
        }

        view.findViewById<TextView>(R.id.person_name).text = profile.name
        // 头像占位显示姓名首字
        view.findViewById<TextView>(R.id.person_avatar).text = profile.name.take(1)

        // A numeric age gets the 岁 suffix, so "70" becomes "70岁", while a value that does not
        // parse as an integer is shown exactly as stored.
        val ageText = profile.age.toIntOrNull()?.let { "${it}岁" } ?: profile.age
        val basicInfo = "$ageText · ${profile.gender} · ${profile.blood}血型"
        view.findViewById<TextView>(R.id.person_basic_info).text = basicInfo

        // 标签容器
        val tagsContainer = view.findViewById<LinearLayout>(R.id.person_tags_container)
        // The header runs on every profile emission, so without this clear the tag chips would
        // pile up each time.
        tagsContainer.removeAllViews()

        val tags = mutableListOf<String>()
        // Tags are ordered with all chronic conditions first and then all allergies, each prefixed
        // by its localized label and a full-width colon.
        profile.medical.forEach { tags.add("${getString(R.string.person_health_chronic)}：$it") }
        profile.allergies.forEach { tags.add("${getString(R.string.person_health_allergy)}：$it") }

        if (tags.isNotEmpty()) {
            for (tag in tags) {
                val tv = TextView(requireContext()).apply {
                    text = tag
                    textSize = 11f
                    gravity = android.view.Gravity.CENTER
                    // Padding is converted from dp to pixels and truncated to whole pixels by
                    // toInt.
                    val h = dp(8f).toInt(); val v = dp(4f).toInt()
                    setPadding(h, v, h, v)
                    setBackgroundResource(R.drawable.bg_status_chip)
                    setTextColor(ContextCompat.getColor(requireContext(), R.color.primary_dark))
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { setMarginEnd(dp(6f).toInt()); bottomMargin = dp(4f).toInt() }
                }
                tagsContainer.addView(tv)
            }
        }
    }

    // ── 最新体征 ──────────────────────────────────────────────────────────────

    private fun updateVitals(view: View, vitals: VitalSnapshot?) {
        val container = view.findViewById<LinearLayout>(R.id.person_vitals_container)
        val emptyView = view.findViewById<TextView>(R.id.person_health_empty)
        val emptyAction = view.findViewById<Button>(R.id.person_health_empty_action)
        // Old chips are removed before the null check, so an empty state never keeps readings from
        // an earlier snapshot.
        container.removeAllViews()

        if (vitals == null) {
            emptyView.visibility = View.VISIBLE
            emptyAction.visibility = View.VISIBLE
            return
        }
        emptyView.visibility = View.GONE
        emptyAction.visibility = View.GONE

        // Blood pressure needs both values: a snapshot with systolic 120 but no diastolic adds no
        // blood pressure chip.
        if (vitals.systolic != null && vitals.diastolic != null) {
            val label = getString(R.string.person_health_bp_label)
            val value = getString(R.string.person_health_bp_fmt, vitals.systolic, vitals.diastolic)
            container.addView(buildVitalChip(label, value))
        }
        if (vitals.glucose != null) {
            val label = getString(R.string.person_health_glucose_label)
            val value = getString(R.string.person_health_glucose_fmt, vitals.glucose)
            container.addView(buildVitalChip(label, value))
        }
        // The container was cleared above, so a count of zero means neither reading produced a
        // chip, even though the snapshot itself was non-null.
        if (container.childCount == 0) {
            // no blood pressure or glucose reading — show placeholder
            val placeholder = TextView(requireContext()).apply {
                text = getString(R.string.person_health_vitals_none)
                textSize = 13f
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
            }
            container.addView(placeholder)
        }
    }

    /**
     * Each chip is one TextView holding label and value separated by a space, with an end margin
     * so that chips in a row stay apart.
     */
    private fun buildVitalChip(label: String, value: String): TextView = TextView(requireContext()).apply {
        text = "$label $value"
        textSize = 13f
        gravity = android.view.Gravity.CENTER
        val h = dp(12f).toInt(); val v = dp(8f).toInt()
        setPadding(h, v, h, v)
        setBackgroundResource(R.drawable.bg_status_chip)
        setTextColor(ContextCompat.getColor(requireContext(), R.color.primary_dark))
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { setMarginEnd(dp(8f).toInt()) }
    }

    // ── 急救联系人 ────────────────────────────────────────────────────────────

    private fun updateEmergencyContacts(view: View) {
        val list = view.findViewById<LinearLayout>(R.id.person_emergency_list)
        val empty = view.findViewById<TextView>(R.id.person_emergency_empty)
        // Cleared on each call because the profile observer reruns this method on every emission.
        list.removeAllViews()

        val c1 = vm.emergencyContact1()
        val c2 = vm.emergencyContact2()

        if (c1 == null && c2 == null) {
            empty.visibility = View.VISIBLE
            return
        }
        empty.visibility = View.GONE

        // listOfNotNull keeps the order contact 1 then contact 2 and skips whichever one is null.
        listOfNotNull(c1, c2).forEach { contact ->
            list.addView(buildEmergencyItem(contact))
        }
    }

    private fun buildEmergencyItem(contact: EmergencyContact): View {
        val hRow = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(10f).toInt() }
        }

        val tvName = TextView(requireContext()).apply {
            // Both contacts use the same format resource with name and relation.
            text = getString(R.string.person_emergency_c1_relation_fmt, contact.name, contact.relation)
            textSize = 14f
            setTextColor(ContextCompat.getColor(requireContext(), R.color.text_dark))
            // Zero width with weight 1 lets the name take all leftover width and pushes the call
            // button to the row's end.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        hRow.addView(tvName)

        // With a blank phone, the row shows only the name and no button.
        if (contact.phone.isNotBlank()) {
            val btn = Button(requireContext()).apply {
                text = getString(R.string.person_emergency_call)
                textSize = 12f
                // Clearing the minimum sizes lets the button shrink to its text plus the padding
                // set below.
                minWidth = 0
                minHeight = 0
                val h = dp(14f).toInt(); val v = dp(6f).toInt()
                setPadding(h, v, h, v)
                setBackgroundResource(R.drawable.bg_vitals_record_btn)
                setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                setOnClickListener {
                    // ACTION_DIAL opens the dialer with the number already filled in and leaves
                    // placing the call to the user.
                    val intent = Intent(Intent.ACTION_DIAL).apply {
                        data = Uri.parse("tel:${contact.phone}")
                    }
                    startActivity(intent)
                }
            }
            hRow.addView(btn)
        }
        return hRow
    }

    // ── 最近团队 ──────────────────────────────────────────────────────────────

    private fun updateTeamList(view: View) {
        // A null LiveData value is treated like an empty list, which shows the empty text.
        val schedules = vm.recentSchedules.value ?: emptyList()
        val list = view.findViewById<LinearLayout>(R.id.person_team_list)
        val empty = view.findViewById<TextView>(R.id.person_team_empty)
        val createBtn = view.findViewById<Button>(R.id.person_team_create)
        val toggle = view.findViewById<TextView>(R.id.person_team_toggle)
        list.removeAllViews()

        // In both branches the create button is shown and the toggle is hidden, so only the empty
        // text and the cards differ.
        if (schedules.isEmpty()) {
            empty.visibility = View.VISIBLE
            createBtn.visibility = View.VISIBLE
            toggle.visibility = View.GONE
        } else {
            empty.visibility = View.GONE
            createBtn.visibility = View.VISIBLE
            toggle.visibility = View.GONE
            schedules.forEach { s ->
                list.addView(buildScheduleItem(s))
            }
        }
    }

    private fun buildScheduleItem(item: ScheduleStore.ScheduleItem): View {
        // English and Chinese shift codes map to the same localized labels, and any other value is
        // shown as it is stored.
        val shiftLabel = when (item.shift) {
            "day", "白班"   -> getString(R.string.person_team_shift_day)
            "night", "夜班" -> getString(R.string.person_team_shift_night)
            else            -> item.shift
        }
        val container = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12f).toInt(), dp(12f).toInt(), dp(12f).toInt(), dp(12f).toInt())
            setBackgroundResource(R.drawable.bg_card)
            // Each card is a fixed 160 dp wide and only as tall as its content, with an end margin
            // that separates neighbouring cards.
            layoutParams = LinearLayout.LayoutParams(
                dp(160f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMarginEnd(dp(10f).toInt()) }
        }

        val tvTitle = TextView(container.context).apply {
            text = item.caregiverName
            textSize = 14f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.text_dark))
        }
        container.addView(tvTitle)

        val tvDetail = TextView(container.context).apply {
            // The caregiver name appears both as the bold title and again inside the detail
            // format, after the date and the shift label.
            text = getString(R.string.person_team_item_fmt, item.date, shiftLabel, item.caregiverName)
            textSize = 12f
            setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
        }
        container.addView(tvDetail)
        return container
    }

    /**
     * Converts dp to pixels using the screen density, so 8 dp at a density of 2.0 gives 16.0, and
     * callers truncate that with toInt.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density

    companion object {
        private const val COLLAPSED_MAX = 3
        private const val MAX_LOADED = 5
    }
}
