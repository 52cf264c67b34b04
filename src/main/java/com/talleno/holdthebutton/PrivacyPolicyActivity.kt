/*
 * Shows the privacy policy on its own screen. It makes its toolbar the action bar with an Up
 * arrow, reads the bundled HTML asset into one string and renders it in a WebView, and pressing Up
 * closes the activity.
 */
package com.talleno.holdthebutton

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.webkit.WebView

class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        setSupportActionBar(findViewById(R.id.toolbarPrivacyPolicy))
        supportActionBar?.title = getString(R.string.privacy_policy)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val inputStream = assets.open("pp.html")
        val ppHTML = inputStream.bufferedReader().use { it.readText() }
        inputStream.close()
        findViewById<WebView>(R.id.webViewPrivacyPolicy).loadDataWithBaseURL(null, ppHTML, "text/html", "utf-8", null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> {
                // Closing on Up returns to the previous screen. The call still falls through to
                // super, so any other menu items keep their default handling.
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
