/*
 * Edits the user's profile as a form. In onCreate it reads the edit-mode flag, binds fourteen
 * EditTexts and fills them from ProfileStore. Saving trims every field, writes each one back to
 * ProfileStore, and marks the profile as filled and the guide as dismissed. It then either just
 * closes or opens ProfileViewActivity first. bindViews must run before prefillFromStore and before
 * any save, because both read the lateinit fields.
 */
package com.dalnoren.hulitong.ui.profile

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.util.ProfileStore

/**
 * 个人档案录入页。
 *
 * 两种打开方式：
 *   1. 非编辑模式进入 → 保存后跳到 [ProfileViewActivity]
 *   2. 编辑模式进入 → EXTRA_MODE=true，保存后 finish() 回上级
 *
 * 必填项仅 name。
 *
 * 紧急联系人仅做2组，每组 姓名 + 与本人关系 + 联系电话。
 */
class ProfileSetupActivity : AppCompatActivity() {

    companion object {
        /**
         * This is a boolean intent extra; when it is absent, the screen runs in non-edit mode.
         */
        const val EXTRA_MODE = "extra_mode_edit"
    }

    private lateinit var etName: EditText
    private lateinit var etAge: EditText
    private lateinit var etGender: EditText
    private lateinit var etMedicalHistory: EditText
    private lateinit var etAllergies: EditText
    private lateinit var etBloodType: EditText
    private lateinit var etAddress: EditText
    private lateinit var etHospital: EditText
    private lateinit var etC1Name: EditText
    private lateinit var etC1Relation: EditText
    private lateinit var etC1Phone: EditText
    private lateinit var etC2Name: EditText
    private lateinit var etC2Relation: EditText
    private lateinit var etC2Phone: EditText

    /**
     * Set once in onCreate and read only in onSave to choose how the screen exits.
     */
    private var isEditMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_setup)

        isEditMode = intent.getBooleanExtra(EXTRA_MODE, false)

        // The order matters: prefillFromStore reads the lateinit fields that bindViews assigns.
        bindViews()
        prefillFromStore()

        // Back and cancel both finish without writing anything, so unsaved edits are dropped.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_save).setOnClickListener { onSave() }

    }

    private fun bindViews() {
        etName = findViewById(R.id.et_name)
        etAge = findViewById(R.id.et_age)
        etGender = findViewById(R.id.et_gender)
        etMedicalHistory = findViewById(R.id.et_medical_history)
        etAllergies = findViewById(R.id.et_allergies)
        etBloodType = findViewById(R.id.et_blood_type)
        etAddress = findViewById(R.id.et_address)
        etHospital = findViewById(R.id.et_hospital)
        etC1Name = findViewById(R.id.et_c1_name)
        etC1Relation = findViewById(R.id.et_c1_relation)
        etC1Phone = findViewById(R.id.et_c1_phone)
        etC2Name = findViewById(R.id.et_c2_name)
        etC2Relation = findViewById(R.id.et_c2_relation)
        etC2Phone = findViewById(R.id.et_c2_phone)
    }

    /**
     * The form is prefilled in both modes, so even a first-time entry shows whatever ProfileStore
     * already holds.
     */
    private fun prefillFromStore() {
        etName.setText(ProfileStore.name)
        etAge.setText(ProfileStore.age)
        etGender.setText(ProfileStore.gender)
        etMedicalHistory.setText(ProfileStore.medicalHistory)
        etAllergies.setText(ProfileStore.allergies)
        etBloodType.setText(ProfileStore.bloodType)
        etAddress.setText(ProfileStore.address)
        etHospital.setText(ProfileStore.hospital)
        etC1Name.setText(ProfileStore.contact1Name)
        etC1Relation.setText(ProfileStore.contact1Relation)
        etC1Phone.setText(ProfileStore.contact1Phone)
        etC2Name.setText(ProfileStore.contact2Name)
        etC2Relation.setText(ProfileStore.contact2Relation)
        etC2Phone.setText(ProfileStore.contact2Phone)
    }

    /**
     * 保存按钮点击：校验姓名必填，保存全部字段后按模式返回或跳转。
     */
    private fun onSave() {
        // The name is trimmed before the check; input of only spaces becomes empty, so it fails
        // and nothing is saved.
        val name = etName.text.toString().trim()
        if (name.isBlank()) {
            Toast.makeText(this, R.string.profile_toast_name_required, Toast.LENGTH_SHORT).show()
            etName.requestFocus()
            return
        }

        // Every other field is written even when empty, so clearing a box overwrites the stored
        // value with an empty string.
        ProfileStore.name = name
        ProfileStore.age = etAge.text.toString().trim()
        ProfileStore.gender = etGender.text.toString().trim()
        ProfileStore.medicalHistory = etMedicalHistory.text.toString().trim()
        ProfileStore.allergies = etAllergies.text.toString().trim()
        ProfileStore.bloodType = etBloodType.text.toString().trim()
        ProfileStore.address = etAddress.text.toString().trim()
        ProfileStore.hospital = etHospital.text.toString().trim()
        ProfileStore.contact1Name = etC1Name.text.toString().trim()
        ProfileStore.contact1Relation = etC1Relation.text.toString().trim()
        ProfileStore.contact1Phone = etC1Phone.text.toString().trim()
        ProfileStore.contact2Name = etC2Name.text.toString().trim()
        ProfileStore.contact2Relation = etC2Relation.text.toString().trim()
        ProfileStore.contact2Phone = etC2Phone.text.toString().trim()

        // 保存即视为已填写档案
        ProfileStore.markProfileFilled()
        // 标记档案引导弹窗已关闭
        ProfileStore.markGuideDismissed()

        // The success toast is shown only after all fields and both flags have been written.
        Toast.makeText(this, R.string.profile_toast_saved, Toast.LENGTH_SHORT).show()

        // Both branches finish this screen; in non-edit mode ProfileViewActivity is started first,
        // so it replaces this screen instead of stacking on top of it.
        if (isEditMode) {
            finish()
        } else {
            startActivity(Intent(this, ProfileViewActivity::class.java))
            finish()
        }
    }

}
