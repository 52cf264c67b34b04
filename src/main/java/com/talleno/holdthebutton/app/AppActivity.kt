/*
 * Hosts the menu and game fragments in one container and links them to Google Play Games sign-in,
 * leaderboards, achievements, ads and the rate dialog. onCreate reuses or creates both fragments
 * and the sign-in client, onResume restores the music setting and tries a silent sign-in, and
 * onPause saves that setting. A leaderboard or achievements request made while signed out sets a
 * pending flag and starts the interactive sign-in. onActivityResult then runs that step once
 * sign-in succeeds. gameOver stores the result, passes it to gameHelper and opens the share
 * dialog.
 */
package com.talleno.holdthebutton.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.games.Games
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.talleno.holdthebutton.firebaseLogAchievementsClick
import com.talleno.holdthebutton.firebaseLogGameOver
import com.talleno.holdthebutton.firebaseLogLeaderboardClick
import com.talleno.holdthebutton.GameFragment
import com.talleno.holdthebutton.MenuInterface
import com.talleno.holdthebutton.MotherActivity
import com.talleno.holdthebutton.ShareDialogFragment

class AppActivity : MotherActivity(), MenuInterface {
    /**
     * These are the request codes given to startActivityForResult. onActivityResult acts only on
     * RC_SIGN_IN, so results for the other codes go straight to the superclass.
     */
    private val RC_UNUSED = 5001
    private val RC_SIGN_IN = 9001
    private val RC_LEADERBOARD_UI = 9004
    private val RC_ACHIEVEMENTS_UI = 9005

    private val gameHelper = GameHelper(this)

    private var menuFragment: MenuFragment? = null
    private var gameFragment: GameFragment? = null

    /**
     * These are pending actions kept across the interactive sign-in. onActivityResult and
     * onDisconnected clear both.
     */
    var nextStepAchievements = false
    var nextStepLeaderboard = false

    val TAG = AppActivity::class.java.simpleName

    override fun mayToShowRateDialog() {
        if (MainStorage.isTimeToShowRateDialog(this)) {
            RateDialogFragment().show(supportFragmentManager, RateDialogFragment.TAG)
        }
    }

    override fun backToMenu() {
        // With an empty back stack the menu is put in by replace. Otherwise, popping undoes the
        // game transaction that startGame pushed, which brings the menu back.
        if (supportFragmentManager.backStackEntryCount == 0) {
            menuFragment?.let {
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, it, MenuFragment.TAG).commit()
            }
        } else {
            supportFragmentManager.popBackStack()
        }
        mayToShowRateDialog()
    }

    /**
     * Reads always come from MainStorage and the setter throws away the value, so assigning to
     * this property changes nothing.
     */
    override var bestTime: Long
        get() {
            return MainStorage.getBestTime(this)
        }
        set(value) {
        }

    override val totalTime: Long
        get() {
            return 0
        }

    /**
     * Stops the music and records the last time, play count and start time. It then sends the
     * score to achievements before the leaderboard, and logs the game with the count it just
     * incremented.
     */
    override fun gameOver(score: Long) {
        isMusicPlaying = false
        MainStorage.setLastTime(this, score)
        MainStorage.incrementPlayedCount(this)
        MainStorage.setLastGameStartTime(this)
        tryToUpdateAchievements(score)
        gameHelper.tryUpdateScore(score)
        firebaseLogGameOver(this, score, MainStorage.getPlayedCount(this))
        ShareDialogFragment.getInstance(score).show(supportFragmentManager, ShareDialogFragment.TAG)
    }

    override fun tryToUpdateAchievements(score: Long) {
        gameHelper.tryUpdateAchievements(score)
    }

    override fun startGame() {
        // The transaction goes on the back stack so backToMenu can pop it. An
        // IllegalStateException from commit, as after state has been saved, is only logged, and
        // the game does not start.
        try {
            gameFragment?.let {
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, it, GameFragment.TAG).addToBackStack(GameFragment.TAG).commit()
            }
        } catch (e: IllegalStateException) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * When signed in, it fetches the leaderboard intent asynchronously and launches it on success.
     * When signed out, it flags the request and starts sign-in, which onActivityResult resumes.
     */
    override fun showLeaderboard() {
        if (isSignedIn) {
            // The non-null assertion relies on isSignedIn having just seen an account.
            Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this)!!).getLeaderboardIntent(getString(R.string.leaderboard_best_time)).addOnSuccessListener({ intent -> startActivityForResult(intent, RC_LEADERBOARD_UI) })
            firebaseLogLeaderboardClick(this)
        } else {
            nextStepLeaderboard = true
            startSignInIntent()
        }
    }

    override fun showAchievements() {
        if (isSignedIn) {
            val achievementsClient = Games.getAchievementsClient(this, GoogleSignIn.getLastSignedInAccount(this)!!)
            achievementsClient.getAchievementsIntent().addOnSuccessListener({ intent -> startActivityForResult(intent, RC_ACHIEVEMENTS_UI) })
            firebaseLogAchievementsClick(this)
        } else {
            nextStepAchievements = true
            startSignInIntent()
        }
    }

    private var mGoogleSignInClient: GoogleSignInClient? = null

    /**
     * Builds the client if it is missing. If it is still null, nothing is launched and any pending
     * flag stays set.
     */
    fun startSignInIntent() {
        if (mGoogleSignInClient == null) {
            refreshSignInClient()
        }
        if (mGoogleSignInClient != null) {
            startActivityForResult(mGoogleSignInClient?.signInIntent, RC_SIGN_IN)
        }
    }

    fun refreshSignInClient() {
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, signInOptions)
    }

    override fun openAppStoreWithThisGame() {
        // Opening the store also turns off future rate prompts.
        MainStorage.setDontShowRateDialog(this)
        val appUri = Uri.parse("market://details?id=" + packageName)
        val rateAppIntent = Intent(Intent.ACTION_VIEW, appUri)

        // Tries the store app's market: scheme first. If no activity handles it, the same intent
        // is retried with the web store address.
        try {
            startActivity(rateAppIntent)
        } catch (ex: ActivityNotFoundException) {
            rateAppIntent.data = Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + packageName)
            startActivity(rateAppIntent)
        }
    }

    override val isSignedIn: Boolean
        get() {
            return GoogleSignIn.getLastSignedInAccount(this) != null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app)

        // After recreation the fragment manager may already hold fragments under these tags, so
        // they are reused instead of created twice.
        gameFragment = (supportFragmentManager.findFragmentByTag(GameFragment.TAG) as GameFragment?) ?: GameFragment()

        menuFragment = (supportFragmentManager.findFragmentByTag(MenuFragment.TAG) as MenuFragment?) ?: MenuFragment()

        // Adds the menu only when neither fragment is attached yet, as on first launch. After
        // recreation the restored fragment stays in place.
        if (menuFragment != null && !menuFragment!!.isAdded) {
            if (gameFragment == null || !gameFragment!!.isAdded) {
                supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, menuFragment!!, MenuFragment.TAG).commit()
            }
        }

        refreshSignInClient()

        MobileAds.initialize(this, getString(R.string.admob_app_id))

        val mAdView = findViewById<AdView>(R.id.adView)

        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

    override fun onResume() {
        super.onResume()

        // Settings load on every resume, before sign-in, and are saved on every pause, so the
        // music switch holds its value across leaving the screen.
        loadSettings()

        signInSilently()
    }

    override fun onPause() {
        super.onPause()

        saveSettings()
    }

    private fun loadSettings() {
        isMusicAllowed = !MainStorage.isMusicOff(this)
    }

    private fun saveSettings() {
        MainStorage.setMusicOnOff(this, isMusicAllowed)
    }

    fun googlePlaySignOut() {
        // Does nothing while the client is null. On success, onDisconnected refreshes the menu and
        // clears pending steps; a failure is only logged.
        val signInTask = mGoogleSignInClient?.signOut()
        signInTask?.addOnCompleteListener(this, object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                if (task.isSuccessful) {
                    Log.d(TAG, "signOut(): success")
                    Toast.makeText(this@AppActivity, R.string.sign_out_text, Toast.LENGTH_SHORT).show()
                    onDisconnected()
                } else {
                    Log.d(TAG, "signOut(): failed")
                }
            }
        })
    }

    /**
     * Sign-out, failed sign-in and failed silent sign-in all end here. It refreshes a visible
     * menu, drops pending steps and records the signed-out state in analytics.
     */
    private fun onDisconnected() {
        if (menuFragment != null && menuFragment!!.isVisible) {
            menuFragment?.updateMenu()
        }
        nextStepAchievements = false
        nextStepLeaderboard = false
        FirebaseAnalytics.getInstance(this).setUserProperty("GOOGLE_PLAY", "false")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when sign-in did not succeed, which sends control
                // to onDisconnected.
                task.getResult(ApiException::class.java)
                onConnected()
                // The leaderboard wins when both flags are set. Both flags are cleared afterwards,
                // so a successful sign-in runs at most one pending screen.
                if (nextStepLeaderboard) showLeaderboard() else if (nextStepAchievements) showAchievements()

                nextStepLeaderboard = false
                nextStepAchievements = false
            } catch (apiException: ApiException) {
                onDisconnected()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Tries to sign in without displaying dialogs to the user.
     *
     * If sign-in is required and it is time to offer it, falls back to the interactive sign-in.
     */
    private fun signInSilently() {
        Log.d(TAG, "signInSilently()")
        mGoogleSignInClient?.silentSignIn()?.addOnCompleteListener(
                object : OnCompleteListener<GoogleSignInAccount> {
                    override fun onComplete(task: Task<GoogleSignInAccount>) {
                        if (task.isSuccessful) {
                            Log.d(TAG, "signInSilently(): success")
                            onConnected()
                        } else {
                            Log.d(TAG, "signInSilently(): failure", task.exception)
                            val exception = task.exception
                            // Only a SIGN_IN_REQUIRED failure can bring up the interactive prompt,
                            // and only when MainStorage says it is time. MainStorage is told
                            // before the prompt opens.
                            if (exception is ApiException && exception.statusCode==CommonStatusCodes.SIGN_IN_REQUIRED) {
                                if (MainStorage.isTimeToShowGooglePlayLogin(this@AppActivity)) {
                                    MainStorage.setGooglePlayForcedLogin(this@AppActivity)
                                    startSignInIntent()
                                }
                            }

                            // This runs even when the interactive prompt was just launched, so the
                            // state stays signed-out until onActivityResult reports otherwise.
                            onDisconnected()
                        }
                    }
                })
    }

    private fun onConnected() {
        // When an account is cached, Play Games popups go to the gps_popup frame, centred at the
        // top.
        GoogleSignIn.getLastSignedInAccount(this)?.let {
            Games.getGamesClient(this, it).setGravityForPopups(Gravity.TOP or Gravity.CENTER)
            Games.getGamesClient(this, it).setViewForPopups(findViewById<FrameLayout>(R.id.gps_popup))
            Log.d(TAG, "View and Gravity was set")
        }

        if (menuFragment != null && menuFragment!!.isVisible) {
            menuFragment?.updateMenu()
        }

        // After each successful sign-in, the stored best time goes to achievements. gameHelper is
        // then reset before the same time is submitted as a score.
        val bestTime = MainStorage.getBestTime(this)
        gameHelper.tryUpdateAchievements(bestTime)
        gameHelper.reset()
        gameHelper.tryUpdateScore(bestTime)
        FirebaseAnalytics.getInstance(this).setUserProperty("GOOGLE_PLAY", "true")
    }
}
