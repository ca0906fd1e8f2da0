/*
 * Shows a read-only emergency card built from ProfileStore fields, two formatted contacts and the
 * distinct names of stored medicines. The back button closes the screen. The profile button opens
 * ProfileSetupActivity with EXTRA_MODE set to true. All text is filled in onResume rather than
 * onCreate, so values edited in the profile screen show up when the user returns.
 */
package com.dalnoren.hulitong.ui.main.home

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.ui.profile.ProfileSetupActivity
import com.dalnoren.hulitong.util.MedicineStore
import com.dalnoren.hulitong.util.ProfileStore

class EmergencyContactActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_contact)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_profile).setOnClickListener {
            startActivity(
                Intent(this, ProfileSetupActivity::class.java)
                    .putExtra(ProfileSetupActivity.EXTRA_MODE, true)
            )
        }
    }

    /**
     * Re-renders on every resume because the profile or medicine data may have changed while
     * another screen was in front.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        // Blank fields fall back to placeholders. Medical history and allergies use a different
        // placeholder from name, age and blood type.
        findViewById<TextView>(R.id.tv_name).text = ProfileStore.name.ifBlank { getString(R.string.profile_view_empty) }
        findViewById<TextView>(R.id.tv_age).text = ProfileStore.age.ifBlank { getString(R.string.profile_view_empty) }
        findViewById<TextView>(R.id.tv_blood).text = ProfileStore.bloodType.ifBlank { getString(R.string.profile_view_empty) }
        findViewById<TextView>(R.id.tv_medical).text = ProfileStore.medicalHistory.ifBlank { getString(R.string.profile_view_empty_value) }
        findViewById<TextView>(R.id.tv_allergies).text = ProfileStore.allergies.ifBlank { getString(R.string.profile_view_empty_value) }

        findViewById<TextView>(R.id.tv_c1).text = formatContact(
            ProfileStore.contact1Name,
            ProfileStore.contact1Relation,
            ProfileStore.contact1Phone
        )
        findViewById<TextView>(R.id.tv_c2).text = formatContact(
            ProfileStore.contact2Name,
            ProfileStore.contact2Relation,
            ProfileStore.contact2Phone
        )

        // Blank names are filtered out and duplicates removed. For example, names A, "", A, B are
        // shown as "A、B".
        val drugs = MedicineStore.getMedicineList()
            .map { it.name }
            .filter { it.isNotBlank() }
            .distinct()
        findViewById<TextView>(R.id.tv_drugs).text =
            if (drugs.isEmpty()) getString(R.string.emergency_contact_no_drugs) else drugs.joinToString("、")
    }

    /**
     * Trims each part and joins the non-blank ones as "name (relation) phone". For example, "",
     * "son", "123" builds " (son) 123", and the final trim gives "(son) 123". If all three parts
     * are blank, it returns the empty-profile placeholder instead.
     */
    private fun formatContact(name: String, relation: String, phone: String): String {
        val n = name.trim()
        val r = relation.trim()
        val p = phone.trim()
        if (n.isBlank() && r.isBlank() && p.isBlank()) return getString(R.string.profile_view_empty)
        val sb = StringBuilder()
        if (n.isNotBlank()) sb.append(n)
        if (r.isNotBlank()) sb.append(" ($r)")
        if (p.isNotBlank()) sb.append(" ").append(p)
        return sb.toString().trim()
    }
}
