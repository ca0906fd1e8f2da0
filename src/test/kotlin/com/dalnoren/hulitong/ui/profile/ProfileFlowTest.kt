/*
 * Follows one care profile from empty to edited and checks it on every screen that shows it. Each
 * activity is built from the intent the previous screen started, so the test follows recorded
 * intents rather than real navigation. First the setup form must reject a blank name, save a
 * trimmed one and open the view page. Edit mode, flagged by EXTRA_MODE, prefills the form and only
 * finishes. The Person tab, the Family tab and the emergency card then render the saved name,
 * details and contact, and their buttons start dial and edit intents.
 */
package com.dalnoren.hulitong.ui.profile

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.hostFragment
import com.dalnoren.hulitong.ui.main.FamilyFragment
import com.dalnoren.hulitong.ui.main.home.EmergencyContactActivity
import com.dalnoren.hulitong.ui.main.person.PersonFragment
import com.dalnoren.hulitong.util.ProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileFlowTest {

    /**
     * Hosts the fragment and returns it, so the caller can reach both its view and its activity.
     */
    private fun tab(f: Fragment): Fragment {
        hostFragment(f)
        return f
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun fillProfileThenSeeItEverywhereAndEditIt() {
        // The Person tab sends an unfilled profile to the setup screen.
        val person = tab(PersonFragment())
        person.requireView().findViewById<Button>(R.id.person_view_profile).performClick()
        val setupIntent = shadowOf(person.requireActivity()).nextStartedActivity
        assertEquals(ProfileSetupActivity::class.java.name, setupIntent.component!!.className)

        val setup = Robolectric.buildActivity(ProfileSetupActivity::class.java, setupIntent).setup().get()
        // A name of only spaces counts as missing. A toast appears, nothing is stored and the form
        // stays open.
        setup.type(R.id.et_name, "   ")
        setup.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals(setup.getString(R.string.profile_toast_name_required), ShadowToast.getTextOfLatestToast())
        assertFalse(ProfileStore.isProfileFilled())
        assertFalse(setup.isFinishing)

        // The spaces around the name are trimmed away: the view page shows "王秀英".
        setup.type(R.id.et_name, " 王秀英 ")
        setup.type(R.id.et_age, "78")
        setup.type(R.id.et_gender, "女")
        setup.type(R.id.et_blood_type, "A")
        setup.type(R.id.et_medical_history, "高血压、糖尿病")
        setup.type(R.id.et_allergies, "青霉素")
        setup.type(R.id.et_c1_name, "李明")
        setup.type(R.id.et_c1_relation, "儿子")
        setup.type(R.id.et_c1_phone, "13800001111")
        setup.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals(setup.getString(R.string.profile_toast_saved), ShadowToast.getTextOfLatestToast())
        assertTrue(ProfileStore.isProfileFilled())
        assertTrue(setup.isFinishing)
        // A first-time save starts ProfileViewActivity, besides finishing the form.
        val viewIntent = shadowOf(setup).nextStartedActivity
        assertEquals(ProfileViewActivity::class.java.name, viewIntent.component!!.className)

        val viewCtl = Robolectric.buildActivity(ProfileViewActivity::class.java, viewIntent).setup()
        val view = viewCtl.get()
        assertEquals("王秀英", view.text(R.id.tv_pv_name))
        // Age gets the 岁 suffix and is joined to the gender by one space.
        assertEquals("78岁 女", view.text(R.id.tv_pv_age_gender))
        assertEquals("既往病史：高血压、糖尿病", view.text(R.id.tv_pv_medical))
        assertEquals("A", view.text(R.id.tv_pv_blood))
        // The address was never entered, so the profile_view_empty placeholder is shown.
        assertEquals(view.getString(R.string.profile_view_empty), view.text(R.id.tv_pv_address))

        // Edit mode prefills the form and returns to the view page, which re-renders on resume.
        view.findViewById<TextView>(R.id.tv_edit).performClick()
        val editIntent = shadowOf(view).nextStartedActivity
        // Edit mode is flagged by the boolean EXTRA_MODE being true.
        assertTrue(editIntent.getBooleanExtra(ProfileSetupActivity.EXTRA_MODE, false))
        val edit = Robolectric.buildActivity(ProfileSetupActivity::class.java, editIntent).setup().get()
        assertEquals("王秀英", edit.findViewById<EditText>(R.id.et_name).text.toString())
        edit.type(R.id.et_name, "王秀兰")
        edit.findViewById<Button>(R.id.btn_save).performClick()
        assertTrue(edit.isFinishing)
        // In edit mode saving only finishes the form and starts nothing. The open view page must
        // pick up the change on resume instead.
        assertNull(shadowOf(edit).nextStartedActivity)
        viewCtl.pause().resume()
        assertEquals("王秀兰", view.text(R.id.tv_pv_name))

        // Person tab: header, tags and the emergency contact's dial button.
        val root = tab(PersonFragment()).requireView()
        assertEquals("王秀兰", root.findViewById<TextView>(R.id.person_name).text.toString())
        // The tab joins the same fields with " · " and adds 血型 after the blood type.
        assertEquals("78岁 · 女 · A血型", root.findViewById<TextView>(R.id.person_basic_info).text.toString())
        assertEquals(3, root.findViewById<LinearLayout>(R.id.person_tags_container).childCount)
        // Each contact row has a name label (child 0) and a dial button (child 1).
        val contact = root.findViewById<LinearLayout>(R.id.person_emergency_list).getChildAt(0) as LinearLayout
        // The tab writes the relation in full-width brackets after the name.
        assertEquals("李明（儿子）", (contact.getChildAt(0) as TextView).text.toString())
        contact.getChildAt(1).performClick()
        val dial = shadowOf(root.context as Activity).nextStartedActivity
        // ACTION_DIAL with a tel: URI opens the dialer and places no call.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:13800001111", dial.dataString)

        // Family tab: primary contact, dial, and the edit link to the emergency card.
        val family = tab(FamilyFragment())
        val froot = family.requireView()
        assertEquals("李明（儿子）", froot.findViewById<TextView>(R.id.family_primary_name).text.toString())
        // Only contact 1 was filled in, so the list has a single row.
        assertEquals(1, froot.findViewById<LinearLayout>(R.id.family_contact_list).childCount)
        froot.findViewById<Button>(R.id.family_call_primary).performClick()
        assertEquals("tel:13800001111", shadowOf(family.requireActivity()).nextStartedActivity.dataString)
        froot.findViewById<TextView>(R.id.family_edit_contacts).performClick()
        val cardIntent = shadowOf(family.requireActivity()).nextStartedActivity
        assertEquals(EmergencyContactActivity::class.java.name, cardIntent.component!!.className)

        val card = Robolectric.buildActivity(EmergencyContactActivity::class.java, cardIntent).setup().get()
        assertEquals("王秀兰", card.text(R.id.tv_name))
        // The card uses ASCII brackets and appends the phone, unlike the tabs' label.
        assertEquals("李明 (儿子) 13800001111", card.text(R.id.tv_c1))
        // Contact 2 was left empty, so the placeholder shows.
        assertEquals(card.getString(R.string.profile_view_empty), card.text(R.id.tv_c2))
        // No medicines were added in this test, so the no-drugs message shows.
        assertEquals(card.getString(R.string.emergency_contact_no_drugs), card.text(R.id.tv_drugs))
        card.findViewById<Button>(R.id.btn_profile).performClick()
        val cardEdit = shadowOf(card).nextStartedActivity
        assertEquals(ProfileSetupActivity::class.java.name, cardEdit.component!!.className)
        // The card's profile button also opens the setup form in edit mode.
        assertTrue(cardEdit.getBooleanExtra(ProfileSetupActivity.EXTRA_MODE, false))
    }
}
