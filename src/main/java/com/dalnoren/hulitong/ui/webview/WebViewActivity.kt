/*
 * start packs the URL and title into intent extras under private keys. onCreate reads them back,
 * shows the title, and loads the URL in the layout's WebView. The back icon simply finishes the
 * activity.
 */
package com.dalnoren.hulitong.ui.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.dalnoren.hulitong.R

/** 网页页面：返回、标题和加载指定地址的 WebView。 */
class WebViewActivity : AppCompatActivity() {

    companion object {
        /**
         * The keys are private, so start is the only way shown to fill in the extras this activity
         * reads.
         */
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        fun start(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        findViewById<WebView>(R.id.web_view).apply {
            // Setting a plain WebViewClient makes links that are tapped load inside this WebView
            // instead of being handed to an external browser.
            webViewClient = WebViewClient()
            loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
        }
    }
}
