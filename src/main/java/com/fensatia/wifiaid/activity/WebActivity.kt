/*
 * Opened through start, which puts the url and title into the intent extras. onCreate reads those
 * extras back to set the CustomTitleBar's title and load the page in the layout's WebView.
 */
package com.fensatia.wifiaid.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView

import com.fensatia.wifiaid.R
import com.fensatia.wifiaid.ViewIds
import com.fensatia.wifiaid.base.BaseActivity
import com.fensatia.wifiaid.widget.CustomTitleBar

/**
 * Shows one web page under a title bar; the title bar's back control closes it.
 */
class WebActivity : BaseActivity() {

    companion object {
        fun start(context: Context, url: String, title: String) {
            context.startActivity(Intent(context, WebActivity::class.java).apply {
                putExtra("url", url)
                putExtra("title", title)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        findViewById<CustomTitleBar>(ViewIds.titleBar).setTitle(intent.getStringExtra("title"))
        // A missing url extra loads an empty string instead of passing null to loadUrl.
        findViewById<WebView>(ViewIds.webView).loadUrl(intent.getStringExtra("url") ?: "")
    }
}
