/*
 * Shows the saved personal profile from ProfileStore as read-only text and links to
 * ProfileSetupActivity for editing. onCreate binds the seven TextViews once, then render fills
 * them. render runs again in every onResume, so values changed on the setup screen appear when the
 * user comes back. Blank values are replaced with placeholder strings instead of being shown
 * empty.
 */
package com.dalnoren.hulitong.ui.profile

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.ProfileStore

/**
 * 个人资料查看页面
 */
class ProfileViewActivity : AppCompatActivity() {

    /**
     * Assigned only in bindViews; reading any of these lateinit fields before then throws.
     */
    private lateinit var tvName: TextView
    private lateinit var tvAgeGender: TextView
    private lateinit var tvMedical: TextView
    private lateinit var tvAllergies: TextView
    private lateinit var tvBlood: TextView
    private lateinit var tvAddress: TextView
    private lateinit var tvHospital: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_view)

        // Must come before render, which writes into the lateinit views.
        bindViews()
        render()

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        findViewById<TextView>(R.id.tv_edit).setOnClickListener {
            // Passes EXTRA_MODE as true; this screen does not wait for a result and relies on
            // onResume to refresh.
            startActivity(
                Intent(this, ProfileSetupActivity::class.java)
                    .putExtra(ProfileSetupActivity.EXTRA_MODE, true)
            )
        }
    }

    /**
     * onResume also follows onCreate, so render runs twice on first launch; the pass here is what
     * picks up edits after returning from the setup screen.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    private fun bindViews() {
        tvName = findViewById(R.id.tv_pv_name)
        tvAgeGender = findViewById(R.id.tv_pv_age_gender)
        tvMedical = findViewById(R.id.tv_pv_medical)
        tvAllergies = findViewById(R.id.tv_pv_allergies)
        tvBlood = findViewById(R.id.tv_pv_blood)
        tvAddress = findViewById(R.id.tv_pv_address)
        tvHospital = findViewById(R.id.tv_pv_hospital)
    }

    private fun render() {
        val name = ProfileStore.name
        val age = ProfileStore.age
        val gender = ProfileStore.gender

        tvName.text = name.ifBlank { getString(R.string.profile_view_empty) }
        tvAgeGender.text = buildAgeGender(age, gender)

        tvMedical.text = formatLabelValue(getString(R.string.profile_view_label_medical), ProfileStore.medicalHistory)
        tvAllergies.text = formatLabelValue(getString(R.string.profile_view_label_allergies), ProfileStore.allergies)

        tvBlood.text = ProfileStore.bloodType.ifBlank { getString(R.string.profile_view_empty) }

        tvAddress.text = ProfileStore.address.ifBlank { getString(R.string.profile_view_empty) }

        tvHospital.text = ProfileStore.hospital.ifBlank { getString(R.string.profile_view_empty) }
    }

    private fun buildAgeGender(age: String, gender: String): String {
        // A blank age or gender is dropped, and a present age gets the 岁 suffix. For example, age
        // "30" and gender "男" give "30岁 男", while a blank age with gender "女" gives just "女".
        val parts = listOfNotNull(age.takeIf { it.isNotBlank() }?.plus("岁"), gender.takeIf { it.isNotBlank() })
        // If both are blank the list is empty, so the general empty placeholder is shown instead
        // of an empty line.
        return if (parts.isEmpty()) getString(R.string.profile_view_empty) else parts.joinToString(" ")
    }

    private fun formatLabelValue(label: String, value: String): String {
        // Uses a separate empty-value string because the label is still shown in front of it. The
        // result is the label, a full-width colon, then the value.
        val v = value.ifBlank { getString(R.string.profile_view_empty_value) }
        return "$label：$v"
    }
}
