/*
 * Hosts an instant-game session with no menu. Creating the activity lays out the screen, marks the
 * main button as an instant game, starts analytics and loads a banner ad. Game over stops the
 * music, logs the score and opens a share dialog. Menu navigation and achievements do nothing, and
 * best time reads as 0.
 */
package com.talleno.holdthebutton

import android.os.Bundle

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics

class BaseActivity : MotherActivity() {

    override fun gameOver(score: Long) {
        isMusicPlaying = false
        // Games played is passed as 0, so the PLAYED user property is always set to "0" from here.
        firebaseLogGameOver(this, score, 0)
        ShareDialogFragment.getInstance(score)
            .show(supportFragmentManager, ShareDialogFragment.TAG)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        findViewById<ButtonView>(R.id.mainButtonView).isInstantGame = true

        FirebaseAnalytics.getInstance(this)

        MobileAds.initialize(this, getString(R.string.admob_app_id))
        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)
    }

    override fun backToMenu() {
        // NOP
    }

    override fun tryToUpdateAchievements(score: Long) {
        // NOP
    }

    /**
     * Writes are dropped and reads give 0, so the inherited share text formats a best time of 0.
     */
    override var bestTime: Long
        get() = 0
        set(value) {
            // NOP
        }
}
