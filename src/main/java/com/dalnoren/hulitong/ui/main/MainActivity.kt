/*
 * Hosts the app's five main tabs as fragments in one container and drives them from a row of
 * bottom navigation views. Tab selection always goes through switchTab, which shows an existing
 * fragment or adds a new one and hides every other tab. The selected tab id is kept in
 * currentTabId and saved across recreation. Other screens call the public navigate methods to
 * change tabs, and refreshAllTabs to reload data. navigateToNowForObservation leaves a one-shot
 * flag that consumeObservationExpandRequest reads and clears.
 */
package com.dalnoren.hulitong.ui.main

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.main.companion.CompanionFragment
import com.dalnoren.hulitong.ui.main.now.NowFragment
import com.dalnoren.hulitong.ui.main.person.PersonFragment
import com.dalnoren.hulitong.ui.main.rhythm.RhythmFragment
import com.dalnoren.hulitong.ui.profile.ProfileGuideDialog
import com.dalnoren.hulitong.ui.profile.ProfileSetupActivity
import com.dalnoren.hulitong.ui.widget.BottomNavTabView
import com.dalnoren.hulitong.ui.widget.TabBarUi
import com.dalnoren.hulitong.util.CompanionRecordStore
import com.dalnoren.hulitong.util.FamilyMessageStore
import com.dalnoren.hulitong.util.ProfileStore
import com.dalnoren.hulitong.util.SeedStore
import com.dalnoren.hulitong.util.StoryNoteStore

class MainActivity : AppCompatActivity() {

    /**
     * Ties a navigation view id to the fragment tag, icon, label and factory for one tab.
     */
    private data class Tab(
        val id: Int,
        val tag: String,
        val iconRes: Int,
        val labelRes: Int,
        val factory: () -> Fragment
    )

    /**
     * Set only by navigateToNowForObservation. It is cleared when switchTab moves to any other
     * tab, or when consumeObservationExpandRequest reads it.
     */
    private var pendingObservationExpand = false

    /**
     * Written to the saved state bundle, so the selected tab survives activity recreation.
     */
    private var currentTabId = R.id.tab_now

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TabBarUi.applyMainWindow(this)
        setContentView(R.layout.activity_main)

        // All seeding runs before the first switchTab, so it finishes before any tab fragment is
        // created.
        SeedStore.seedAllIfNeeded(applicationContext)
        SeedStore.refreshLessonsIfAssetUpdated(applicationContext)
        FamilyMessageStore.ensureSeed()
        StoryNoteStore.ensureDefaults()
        CompanionRecordStore.ensureSeed()

        for (tab in TABS) {
            val view = findViewById<BottomNavTabView>(tab.id)
            view.bind(tab.iconRes, getString(tab.labelRes))
            view.setOnClickListener { switchTab(tab.id) }
        }

        // On recreation the fragment manager restores the fragments itself, so only the
        // highlighted nav view is restored here.
        if (savedInstanceState == null) {
            switchTab(R.id.tab_now)
        } else {
            currentTabId = savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_now)
            updateNavSelection(currentTabId)
        }

        maybeShowProfileGuide()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    private fun maybeShowProfileGuide() {
        if (ProfileStore.isGuideDismissed()) return
        // The guide is marked dismissed before it is shown, so it appears at most once, even if
        // the user picks "later".
        ProfileStore.markGuideDismissed()
        window.decorView.post {
            ProfileGuideDialog.show(
                this,
                onLater = {},
                onGo = {
                    startActivity(Intent(this, ProfileSetupActivity::class.java))
                }
            )
        }
    }

    private fun switchTab(tabId: Int) {
        // Ids that are not in TABS are ignored.
        val targetTag = tagFor(tabId) ?: return
        if (tabId != R.id.tab_now) pendingObservationExpand = false
        val existing = supportFragmentManager.findFragmentByTag(targetTag)
        // Tapping the tab that is already visible does not start a transaction. It only reapplies
        // the nav highlight.
        if (existing != null && existing.isVisible && currentTabId == tabId) {
            updateNavSelection(tabId)
            return
        }

        val transaction = supportFragmentManager.beginTransaction()
        // Other tabs are hidden, not removed, so their fragments and state stay alive for the next
        // switch.
        ALL_TAGS.forEach { tag ->
            val frag = supportFragmentManager.findFragmentByTag(tag)
            if (frag != null && frag !== existing) transaction.hide(frag)
        }
        if (existing == null) {
            transaction.add(R.id.fragment_container, createFragment(tabId), targetTag)
        } else {
            transaction.show(existing)
        }
        // commitNow runs the transaction at once, so the fragment is shown before refreshData is
        // called below.
        transaction.commitNow()

        currentTabId = tabId
        updateNavSelection(tabId)
        (existing as? Refreshable)?.refreshData()
    }

    fun navigateToNow() {
        switchTab(R.id.tab_now)
    }

    fun refreshAllTabs() {
        ALL_TAGS.forEach { tag ->
            (supportFragmentManager.findFragmentByTag(tag) as? Refreshable)?.refreshData()
        }
    }

    /** 切到看护页并请求展开观察区。 */
    fun navigateToNowForObservation() {
        pendingObservationExpand = true
        switchTab(R.id.tab_now)
    }

    /** 取出并清除展开观察区的请求（仅消费一次）。 */
    fun consumeObservationExpandRequest(): Boolean {
        // Reads the flag and clears it, so only the first caller after a request gets true.
        val v = pendingObservationExpand
        pendingObservationExpand = false
        return v
    }

    fun navigateToPerson() {
        switchTab(R.id.tab_person)
    }

    fun navigateToCompanion() {
        switchTab(R.id.tab_stream)
    }

    private fun updateNavSelection(selectedTabId: Int) {
        TABS.forEach { tab ->
            val view = findViewById<BottomNavTabView>(tab.id)
            view.isSelected = tab.id == selectedTabId
        }
    }

    private fun createFragment(tabId: Int): Fragment {
        // switchTab has already checked the id through tagFor, so this throw is reached only when
        // the id is missing from TABS.
        TABS.firstOrNull { it.id == tabId }?.factory?.invoke()?.let { return it }
        throw IllegalStateException("Unknown tab id: $tabId")
    }

    private fun tagFor(tabId: Int): String? = TABS.firstOrNull { it.id == tabId }?.tag

    companion object {
        private const val KEY_TAB_ID = "key_tab_id"

        private val TABS = listOf(
            Tab(R.id.tab_now, "tag_now", R.drawable.ic_nav_now, R.string.tab_now) { NowFragment() },
            Tab(R.id.tab_rhythm, "tag_rhythm", R.drawable.ic_nav_rhythm, R.string.tab_rhythm) {
                RhythmFragment()
            },
            Tab(
                R.id.tab_stream,
                "tag_stream",
                R.drawable.ic_nav_stream,
                R.string.tab_companion
            ) { CompanionFragment() },
            Tab(
                R.id.tab_family,
                "tag_family",
                R.drawable.ic_nav_assess,
                R.string.tab_family
            ) { FamilyFragment() },
            Tab(R.id.tab_person, "tag_person", R.drawable.ic_nav_person, R.string.tab_elder) {
                PersonFragment()
            }
        )

        /**
         * One tag per tab, in TABS order. switchTab and refreshAllTabs loop over it to find every
         * fragment.
         */
        private val ALL_TAGS = TABS.map { it.tag }
    }
}
