/*
 * Drives AppActivity's Google Play Games flow through sign-in and games clients that write their
 * calls to the "Games" and "AppActivity" log tags. A button that needs sign-in first starts the
 * sign-in intent for a result. finishSignIn plays the sign-in screen's answer, with an account
 * name for success or none for failure, and the app then opens the pending screen or drops it.
 * Once signed in, the app sends the best time and its achievements. The log counts show each one
 * is sent once, and a lower score is not sent.
 */
package com.talleno.holdthebutton.app

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.widget.Button
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.talleno.holdthebutton.idleMain
import com.talleno.holdthebutton.launch
import com.talleno.holdthebutton.logged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Google Play Games: leaderboard, achievements, sign-in and sign-out, through the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AppPlayGamesTest {
    private val controller = launch(AppActivity::class.java)
    private val activity = controller.get()

    /** The next intent started for a result, taken off both of Robolectric's lists. */
    private fun nextForResult(): Pair<Intent, Int> {
        // A start for a result is recorded on both lists, so reading the plain one too keeps later
        // nextStartedActivity checks limited to new starts.
        shadowOf(activity).nextStartedActivity
        return shadowOf(activity).nextStartedActivityForResult.let { it.intent to it.requestCode }
    }

    /** Plays the sign-in screen's part: its result for the sign-in intent the app started. */
    private fun finishSignIn(request: Intent, accountName: String?) {
        // Without a name no extra is added, which the app must treat as a failed sign-in.
        val result = Intent().apply { accountName?.let { putExtra(AccountManager.KEY_ACCOUNT_NAME, it) } }
        // Delivers the result to onActivityResult under the request code the app used for this
        // intent.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result)
        idleMain()
    }

    private fun menu() = activity.findViewById<Toolbar>(R.id.my_toolbar).menu

    private fun menuItem(id: Int) = menu().findItem(id)

    private fun signIn() {
        shadowOf(activity).clearNextStartedActivities()
        menu().performIdentifierAction(R.id.action_google_sign_in, 0)
        finishSignIn(nextForResult().first, "player")
    }

    @Test
    fun leaderboardSignsInFirstThenOpens() {
        shadowOf(activity).clearNextStartedActivities()
        activity.findViewById<Button>(R.id.buttonShowLeaderboard).performClick()
        val (signIn, signInCode) = nextForResult()
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.action)
        assertEquals(9001, signInCode)

        finishSignIn(signIn, "player")
        val (leaderboard, code) = nextForResult()
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", leaderboard.action)
        assertEquals("leaderboard_best_time", leaderboard.getStringExtra("leaderboardId"))
        assertEquals(9004, code)

        // Already signed in, so the second click opens the leaderboard directly; analytics logs
        // show_leaderboard at least once per click.
        activity.findViewById<Button>(R.id.buttonShowLeaderboard).performClick()
        idleMain()
        assertEquals(9004, nextForResult().second)
        assertTrue(logged("FirebaseAnalytics", "logEvent show_leaderboard") >= 2)
    }

    @Test
    fun achievementsSignInFirstThenOpen() {
        shadowOf(activity).clearNextStartedActivities()
        activity.findViewById<Button>(R.id.buttonShowAchievements).performClick()

        finishSignIn(nextForResult().first, "player")
        val (achievements, code) = nextForResult()
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", achievements.action)
        assertEquals(9005, code)
    }

    @Test
    fun signInShowsSignOutAndSendsTheBestTime() {
        // 61 000 ms is over one minute, so sign-in must submit 61000 and unlock the one-minute
        // achievement.
        MainStorage.setLastTime(activity, 61_000)
        signIn()

        assertEquals("player", (GoogleSignIn.getLastSignedInAccount(activity)!!.accountName))
        assertFalse(menuItem(R.id.action_google_sign_in).isVisible)
        assertTrue(menuItem(R.id.action_google_sign_out).isVisible)
        assertEquals(1, logged("Games", "setViewForPopups ${R.id.gps_popup}"))
        assertEquals(1, logged("Games", "setGravityForPopups ${Gravity.TOP or Gravity.CENTER}"))
        assertEquals(1, logged("Games", "submitScore leaderboard_best_time 61000"))
        assertEquals(1, logged("Games", "unlock achievement_one_minute"))

        menu().performIdentifierAction(R.id.action_google_sign_out, 0)
        idleMain()
        assertEquals(activity.getString(R.string.sign_out_text), ShadowToast.getTextOfLatestToast())
        assertTrue(menuItem(R.id.action_google_sign_in).isVisible)
        assertNull(GoogleSignIn.getLastSignedInAccount(activity))
    }

    @Test
    fun aFailedSignInDropsThePendingRequest() {
        shadowOf(activity).clearNextStartedActivities()
        activity.findViewById<Button>(R.id.buttonShowLeaderboard).performClick()
        finishSignIn(nextForResult().first, null)
        // The failed result must clear the pending leaderboard flag and start nothing.
        assertFalse(activity.nextStepLeaderboard)
        assertNull(shadowOf(activity).nextStartedActivity)

        // A later, successful sign-in must not bring back the dropped leaderboard request.
        signIn()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun silentSignInOnResumeOffersTheSignInScreenWhenDue() {
        // The launch's resume already offered the sign-in screen; the next resume must not offer
        // it again right away.
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, nextForResult().first.action)
        controller.pause().resume()
        idleMain()
        assertNull(shadowOf(activity).nextStartedActivity)

        finishSignIn(Intent(GoogleSignIn.ACTION_SIGN_IN), "player")
        // Signed in now, so the silent sign-in on this resume succeeds.
        controller.pause().resume()
        idleMain()
        assertEquals(1, logged("AppActivity", "signInSilently(): success"))
        assertEquals(2, logged("FirebaseAnalytics", "setUserProperty GOOGLE_PLAY=true"))
    }

    @Test
    fun longGameAndGameOverSendEachAchievementOnceAndOnlyAHigherScore() {
        signIn()

        // 60 000 and 65 000 both reach the one-minute mark, yet the unlock must be sent once.
        activity.tryToUpdateAchievements(60_000)
        activity.tryToUpdateAchievements(65_000)
        idleMain()
        assertEquals(1, logged("Games", "unlock achievement_one_minute"))

        activity.gameOver(70_000)
        idleMain()
        assertEquals(1, logged("Games", "submitScore leaderboard_best_time 70000"))
        // 50 000 is below the 70 000 already sent, so no score is submitted for it.
        activity.gameOver(50_000)
        idleMain()
        assertEquals(0, logged("Games", "submitScore leaderboard_best_time 50000"))
        assertEquals(1, logged("Games", "unlock achievement_one_minute"))
    }

    @Test
    fun nothingIsSentSignedOutAndTheBestTimeGoesOutOnSignIn() {
        activity.gameOver(300_000)
        idleMain()
        // An empty prefix matches every message, so nothing at all may reach the games client
        // while signed out.
        assertEquals(0, logged("Games", ""))

        signIn()
        // 300 000 ms is 5 minutes, so the stored best time unlocks the 5-minute achievement once
        // sign-in happens.
        assertEquals(1, logged("Games", "unlock achievement_5_minutes"))
        assertEquals(1, logged("Games", "submitScore leaderboard_best_time 300000"))
    }
}
