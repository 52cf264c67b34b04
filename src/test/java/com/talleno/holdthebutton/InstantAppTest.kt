/*
 * Checks BaseActivity both as an instant app and as an installed one. start optionally marks the
 * package instant, then launches; each test then either plays a game through playGame or uses the
 * game toolbar's menu. As an instant app, the game-over dialog hides the best time and sharing and
 * offers install, and install starts a store intent for a result. As an installed app, install is
 * hidden and sharing opens a chooser. assertInstallPrompt serves both the dialog path and the menu
 * path.
 */
package com.talleno.holdthebutton

import android.content.Intent
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** BaseActivity's game over and game menu, as an instant app and installed. */
@RunWith(RobolectricTestRunner::class)
class InstantAppTest {

    private fun start(instant: Boolean): BaseActivity {
        // Must come before launch, because the activity is created inside launch and reads the
        // package's flags from then on.
        if (instant) givenInstantApp()
        return launch(BaseActivity::class.java).get()
    }

    private fun gameOverDialog(activity: BaseActivity): View {
        playGame(activity.findViewById(R.id.mainButtonView))
        return dialogView()
    }

    private fun assertInstallPrompt(activity: BaseActivity) {
        // Takes the intent off Robolectric's for-result list; the install prompt must use request
        // code 0.
        val prompt = shadowOf(activity).nextStartedActivityForResult
        assertEquals(0, prompt.requestCode)
        assertEquals("market://details?id=com.talleno.holdthebutton", prompt.intent.dataString)
        // EXTRA_INTENT carries the intent to run once installed, and its data must equal the
        // instant-app URL string resource.
        val postInstall = prompt.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(activity.getString(R.string.instatntapp_url), postInstall.dataString)
    }

    private fun menu(activity: BaseActivity) = activity.findViewById<Toolbar>(R.id.game_toolbar).menu

    @Test
    fun instantGameOverStopsTheMusicAndOffersInstall() {
        val activity = start(instant = true)
        val dialog = gameOverDialog(activity)

        // The newest player is the game's music, which game over must stop.
        assertFalse(players.last().isPlaying)
        // Prefix match, so exactly one game_over event is required whatever time was logged.
        assertEquals(1, logged("FirebaseAnalytics", "logEvent game_over {time="))
        assertTrue(dialog.findViewById<TextView>(R.id.textShareLastTime).text.endsWith(" sec"))
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.textShareBestTime).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.textShareBestTimeTitle).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.buttonGameOverShare).visibility)

        dialog.findViewById<Button>(R.id.buttonInstall).performClick()
        assertInstallPrompt(activity)
    }

    @Test
    fun installedGameOverShares() {
        val activity = start(instant = false)
        val dialog = gameOverDialog(activity)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.buttonInstall).visibility)

        dialog.findViewById<Button>(R.id.buttonGameOverShare).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun instantMenuOffersDownloadAndPrivacyPolicy() {
        val activity = start(instant = true)
        assertFalse(menu(activity).findItem(R.id.action_back_to_menu).isVisible)
        assertTrue(menu(activity).findItem(R.id.action_download_game).isVisible)

        menu(activity).performIdentifierAction(R.id.action_download_game, 0)
        assertInstallPrompt(activity)
        // The install prompt also sits on the plain started list, so without clearing,
        // nextStartedActivity would return it instead of the privacy policy launch.
        shadowOf(activity).clearNextStartedActivities()
        menu(activity).performIdentifierAction(R.id.action_privacy_policy, 0)
        assertEquals(PrivacyPolicyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun installedMenuHasOnlyBackToMenuWhichDoesNothing() {
        val activity = start(instant = false)
        assertTrue(menu(activity).findItem(R.id.action_back_to_menu).isVisible)
        assertFalse(menu(activity).findItem(R.id.action_download_game).isVisible)
        assertFalse(menu(activity).findItem(R.id.action_privacy_policy).isVisible)

        menu(activity).performIdentifierAction(R.id.action_back_to_menu, 0)
        // Lets any work the menu action posted run before checking that the activity stayed open
        // and kept the game view.
        idleMain()
        assertFalse(activity.isFinishing)
        assertTrue(activity.findViewById<View>(R.id.mainButtonView).isShown)
    }
}
