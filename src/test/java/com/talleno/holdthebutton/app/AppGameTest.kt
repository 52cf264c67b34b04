/*
 * Each test builds a fresh AppActivity through Host.launch in its field initializers, then clears
 * the started-activity list. Tests then reach GameFragment with the Play button and play through
 * Host's helpers, or call gameOver and mayToShowRateDialog directly. They check the results in
 * MainStorage, in the FirebaseAnalytics log lines, in dialogs and fragments found by tag, and in
 * started intents. givenRatePromptDue sets every storage gate the rate prompt needs, so the tests
 * that want a prompt get one without playing real games.
 */
package com.talleno.holdthebutton.app

import android.content.Intent
import android.net.Uri
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.talleno.holdthebutton.ButtonView
import com.talleno.holdthebutton.dialogView
import com.talleno.holdthebutton.GameFragment
import com.talleno.holdthebutton.PrivacyPolicyActivity
import com.talleno.holdthebutton.ShareDialogFragment
import com.talleno.holdthebutton.TimeFormatHelper
import com.talleno.holdthebutton.gameState
import com.talleno.holdthebutton.idleMain
import com.talleno.holdthebutton.launch
import com.talleno.holdthebutton.logged
import com.talleno.holdthebutton.playGame
import com.talleno.holdthebutton.players
import com.talleno.holdthebutton.touch
import com.talleno.holdthebutton.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The installed app's game, game-over dialog, rate prompt, store links and privacy policy, through
 * AppActivity as the app joins them.
 */
@RunWith(RobolectricTestRunner::class)
class AppGameTest {
    private val controller = launch(AppActivity::class.java)
    /**
     * Drops whatever the launch itself started, so nextStarted returns only what the test's own
     * actions start.
     */
    private val activity = controller.get().also { shadowOf(it).clearNextStartedActivities() }

    private fun play(): ButtonView {
        activity.findViewById<Button>(R.id.buttonPlay).performClick()
        // The click's fragment change is posted, so idling commits it before the game's button
        // view is looked up.
        idleMain()
        return activity.findViewById(R.id.mainButtonView)
    }

    private fun nextStarted(): Intent = shadowOf(activity).nextStartedActivity

    private fun givenRatePromptDue() {
        // A last time of 130 000 ms makes the total pass the 120 000 ms gate; two played games and
        // a game start just now pass the remaining gates MainStorageTest pins.
        MainStorage.setLastTime(activity, 130_000)
        MainStorage.incrementPlayedCount(activity)
        MainStorage.incrementPlayedCount(activity)
        MainStorage.setLastGameStartTime(activity)
    }

    private fun rateDialogShown() =
        activity.supportFragmentManager.findFragmentByTag(RateDialogFragment.TAG) != null

    @Test
    fun playStartsTheTimedGameAndLettingGoEndsIt() {
        val buttonView = play()
        assertTrue(activity.supportFragmentManager.findFragmentByTag(GameFragment.TAG)!!.isVisible)

        playGame(buttonView)

        assertEquals(1, logged("FirebaseAnalytics", "logEvent game_start"))
        assertFalse(players.last().isPlaying)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(ShareDialogFragment.TAG))
    }

    @Test
    fun lettingGoDuringTheCountdownGoesBackToHoldTheButton() {
        val buttonView = play()
        touch(buttonView, MotionEvent.ACTION_DOWN)
        // STARTED is the countdown before the timed game; letting go during it must bring the view
        // back to BEFORE_START.
        waitUntil { gameState(buttonView) == ButtonView.GameStates.GAME_STATE_STARTED }
        touch(buttonView, MotionEvent.ACTION_UP)
        waitUntil { gameState(buttonView) == ButtonView.GameStates.GAME_STATE_BEFORE_START }

        // Neither a game_start event nor a game-over dialog, so an aborted countdown does not
        // count as a game.
        assertEquals(0, logged("FirebaseAnalytics", "logEvent game_start"))
        assertNull(activity.supportFragmentManager.findFragmentByTag(ShareDialogFragment.TAG))

        // The next attempt is timed from its own press, not from the first one.
        Thread.sleep(3000)
        playGame(buttonView)
        val last = MainStorage.getLastTime(activity)
        // More than 3000 ms have passed since the first press, so a stored time under 3000 can
        // only have been measured from the second.
        assertTrue("$last ms", last < 3000)
    }

    @Test
    fun gameOverStoresTheTimesAndShowsThem() {
        // 999 000 becomes the best time, which the short game that follows cannot beat.
        MainStorage.setLastTime(activity, 999_000)
        playGame(play())

        val last = MainStorage.getLastTime(activity)
        assertTrue(last in 1000..10_000)
        assertEquals(999_000, MainStorage.getBestTime(activity))
        // The total is the preloaded 999 000 plus the new game's last time.
        assertEquals(999_000 + last, MainStorage.getTotalTime(activity))
        assertEquals(1, MainStorage.getPlayedCount(activity))
        assertEquals(1, logged("FirebaseAnalytics", "logEvent game_over {time=$last}"))
        val dialog = dialogView()
        assertEquals(TimeFormatHelper.formatMenuTime(last), dialog.findViewById<TextView>(R.id.textShareLastTime).text)
        // 999 000 ms is 16 min 39 s, and the menu format writes it unpadded with hundredths.
        assertEquals("16 min 39.00 sec", dialog.findViewById<TextView>(R.id.textShareBestTime).text)
    }

    @Test
    fun musicCheckBoxPausesAndResumesDuringAGameAndIsSaved() {
        val buttonView = play()
        touch(buttonView, MotionEvent.ACTION_DOWN)
        // Music starts with the press, so the checkbox is toggled while a player is actually
        // playing.
        waitUntil { players.last().isPlaying }
        val checkBox = activity.findViewById<CheckBox>(R.id.checkboxMusic)

        // Three clicks turn music off, on and off again, leaving it off.
        checkBox.performClick()
        assertFalse(players.last().isPlaying)
        checkBox.performClick()
        assertTrue(players.last().isPlaying)
        checkBox.performClick()

        // Pausing must save the checkbox state; forcing isMusicAllowed to true before resuming
        // proves that resume reads the saved off value back.
        controller.pause()
        assertTrue(MainStorage.isMusicOff(activity))
        activity.isMusicAllowed = true
        controller.resume()
        assertFalse(activity.isMusicAllowed)
    }

    @Test
    fun shareSendsTheScreenshotWithTheBestTime() {
        MainStorage.setLastTime(activity, 5_050)
        // Calls gameOver directly with the stored 5 050 ms instead of playing, so the shared text
        // must contain "5.05 sec".
        activity.gameOver(5_050)
        idleMain()

        dialogView().findViewById<Button>(R.id.buttonGameOverShare).performClick()

        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("5.05 sec"))
        // The receiving app needs this flag to read the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // The resolver answers through the app's FileProvider, which types the file from its .jpeg
        // name.
        assertEquals("image/jpeg", activity.contentResolver.getType(uri))
        assertTrue(File(activity.cacheDir, "HoldTheButton.jpeg").length() > 0)
    }

    @Test
    fun tryAgainClosesTheDialogWithoutARatePrompt() {
        givenRatePromptDue()
        activity.gameOver(1_000)
        idleMain()

        dialogView().findViewById<Button>(R.id.buttonGameOverTryAgain).performClick()
        idleMain()

        // The dialog closes, and no rate prompt follows even though every gate is met.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(rateDialogShown())
    }

    @Test
    fun cancellingTheGameOverDialogOffersTheRatePromptWhenDue() {
        // The first game over happens with the gates unmet, so cancelling must offer no prompt;
        // the second happens with them met.
        activity.gameOver(1_000)
        idleMain()
        ShadowDialog.getLatestDialog().cancel()
        idleMain()
        assertFalse(rateDialogShown())

        givenRatePromptDue()
        activity.gameOver(1_000)
        idleMain()
        ShadowDialog.getLatestDialog().cancel()
        idleMain()
        assertTrue(rateDialogShown())
        assertEquals(1, logged("FirebaseAnalytics", "logEvent rate_dialog_showed"))
    }

    private fun openRatePrompt(): View {
        givenRatePromptDue()
        // Asks for the prompt directly, without a game-over dialog in front of it.
        activity.mayToShowRateDialog()
        idleMain()
        return dialogView()
    }

    @Test
    fun ratePromptYesOpensTheStoreAndStopsThePrompt() {
        openRatePrompt().findViewById<Button>(R.id.buttonRateYes).performClick()

        assertEquals("market://details?id=com.talleno.holdthebutton", nextStarted().dataString)
        // Answering yes must keep the prompt from being due again.
        assertFalse(MainStorage.isTimeToShowRateDialog(activity))
    }

    @Test
    fun ratePromptNoOpensAnEmailChooserAndStopsThePrompt() {
        openRatePrompt().findViewById<Button>(R.id.buttonRateNo).performClick()

        val email = nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        // For a mailto URI, the scheme-specific part is the address.
        assertEquals("developer@mail.example", email.data!!.schemeSpecificPart)
        assertFalse(MainStorage.isTimeToShowRateDialog(activity))
    }

    @Test
    fun ratePromptLaterClosesIt() {
        openRatePrompt().findViewById<Button>(R.id.buttonRateLater).performClick()
        idleMain()

        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Later starts nothing; it only closes the prompt.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun backToMenuFromTheGameScreenBringsTheMenuAndTheRatePrompt() {
        play()
        givenRatePromptDue()

        // Back to menu sits on the game screen's toolbar, not on the menu's toolbar that menuItem
        // uses.
        activity.findViewById<Toolbar>(R.id.game_toolbar).menu.performIdentifierAction(R.id.action_back_to_menu, 0)
        idleMain()

        assertTrue(activity.supportFragmentManager.findFragmentByTag(MenuFragment.TAG)!!.isVisible)
        assertTrue(rateDialogShown())
    }

    private fun menuItem(id: Int) {
        activity.findViewById<Toolbar>(R.id.my_toolbar).menu.performIdentifierAction(id, 0)
    }

    @Test
    fun rateFromTheMenuOpensTheStoreAndStopsThePrompt() {
        givenRatePromptDue()
        menuItem(R.id.action_rate)

        assertEquals("market://details?id=com.talleno.holdthebutton", nextStarted().dataString)
        assertFalse(MainStorage.isTimeToShowRateDialog(activity))
    }

    @Test
    fun moreGamesOpensTheDeveloperPageOrElseTheWebPage() {
        activity.findViewById<Button>(R.id.buttonMoreGames).performClick()
        // Robolectric accepts any started intent by default, so the store search is started as is.
        assertEquals("market://search?q=pub:Example Developer", nextStarted().dataString)
        assertEquals(1, logged("FirebaseAnalytics", "logEvent more_games"))

        // Now starting an intent that nothing resolves throws ActivityNotFoundException, so the
        // store search fails and the app must fall back to the https page, which is registered as
        // resolvable.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")),
            android.content.pm.ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" }
            })
        activity.findViewById<Button>(R.id.buttonMoreGames).performClick()
        assertEquals("https", nextStarted().data!!.scheme)
    }

    @Test
    fun privacyPolicyShowsThePageAndUpClosesIt() {
        menuItem(R.id.action_privacy_policy)
        val intent = nextStarted()
        assertEquals(PrivacyPolicyActivity::class.java.name, intent.component!!.className)

        // Robolectric does not run started activities, so the policy screen is built from the
        // captured intent.
        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, intent).setup().get()
        val page = shadowOf(policy.findViewById<WebView>(R.id.webViewPrivacyPolicy)).lastLoadDataWithBaseURL
        assertTrue(page.data.contains("<h1>Privacy policy</h1>"))
        // android.R.id.home is the toolbar's Up button, which must finish the screen.
        shadowOf(policy).clickMenuItem(android.R.id.home)
        assertTrue(policy.isFinishing)
    }
}
