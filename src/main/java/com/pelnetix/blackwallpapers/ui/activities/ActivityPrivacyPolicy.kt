/*
 * Shows the privacy policy page in a WebView under a toolbar with an up arrow. Any link tapped
 * inside the page is intercepted and the policy page is loaded again instead, so the view never
 * leaves that page.
 */
package com.pelnetix.blackwallpapers.ui.activities

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.pelnetix.blackwallpapers.R

class ActivityPrivacyPolicy : AppCompatActivity(R.layout.activity_settings) {
    private lateinit var webView: WebView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This layout replaces the one given to the constructor, and the toolbar and web view are
        // looked up in it.
        setContentView(R.layout.activity_privacy_policy)
        setSupportActionBar(findViewById<Toolbar>(R.id.activity_settings_toolbar))
        // Throws if the theme provides no action bar.
        supportActionBar!!.title = "Privacy Policy"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        webView = findViewById(R.id.webview)

        webView.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from following the tapped URL itself.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl("https://wallpapers.example/privacy_policy.html")
                return true
            }
        }
        webView.loadUrl("https://wallpapers.example/privacy_policy.html")
    }

    /**
     * Up navigation just acts as back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
