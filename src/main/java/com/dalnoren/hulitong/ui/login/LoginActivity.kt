/*
 * Checks that the trimmed phone field holds exactly 11 digit characters, and shows a toast
 * otherwise. For valid input it calls LoginApi.login directly inside the click handler and stores
 * the returned token, token type and user through UserPrefs. It then closes the page.
 */
package com.dalnoren.hulitong.ui.login

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dalnoren.hulitong.R
import com.dalnoren.hulitong.net.api.LoginApi
import com.dalnoren.hulitong.util.UserPrefs

/**
 * 登录页：输入 11 位手机号登录，保存登录信息后返回。
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val phoneEt = findViewById<EditText>(R.id.et_login_phone)
        findViewById<Button>(R.id.btn_login).setOnClickListener {
            // Trimming means surrounding spaces do not count toward the length, so " 13800000000 "
            // passes as eleven digits.
            val phone = phoneEt.text.toString().trim()
            // The same 11-digit form that UserPrefs.maskPhone masks.
            if (phone.length != 11 || !phone.all { it.isDigit() }) {
                // Invalid input makes no request and stores nothing, and the page stays open for
                // another try.
                Toast.makeText(this, R.string.login_phone_invalid, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val result = LoginApi.login(phone)
            // The login is persisted before finish(), so whatever screen is shown next can already
            // read it.
            UserPrefs.saveLogin(result.accessToken, result.tokenType, result.user)
            finish()
        }
    }
}
