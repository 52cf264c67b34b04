/*
 * Shared helpers for the Robolectric tests. They set up what a device would supply (media info and
 * the instant-app flag), launch an activity to resumed, press ButtonView with synthetic touches,
 * read its private game state by reflection, and wait on conditions by idling the main looper. The
 * create listener that givenMusicMedia installs fills players, and launch clears it first, so
 * players.last() is always the newest player of the current test. playGame strings touch,
 * waitUntil and gameState together in the order a real player's hand would.
 */
package com.talleno.holdthebutton

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.support.v4.content.FileProvider
import android.view.MotionEvent
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

/** The players the app made, newest last. */
val players = mutableListOf<MediaPlayer>()

/** What a device gives the app and Robolectric does not: the media behind assets/music.mp3. */
fun givenMusicMedia() {
    players.clear()
    // Every data source reports a 60 000 ms duration and no preparation delay, so the player
    // prepares and plays instead of failing on unknown media.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
}

/** What an instant app's device says of it: its package's ApplicationInfo is marked instant. */
fun givenInstantApp() {
    val app = RuntimeEnvironment.getApplication()
    // The flag is set on the shadow's own package record, so lookups made later by the app see
    // this package as instant.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        .applicationInfo!!.privateFlags = ApplicationInfo.PRIVATE_FLAG_INSTANT
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> {
    // Runs before the activity is built, so players holds only this launch's players.
    givenMusicMedia()
    // FileProvider keeps each authority's paths for the process, but each test has its own dirs.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    val controller = Robolectric.buildActivity(type, intent).setup()
    // setup runs create, start and resume; idling then runs the work those steps posted to the
    // main looper.
    idleMain()
    return controller
}

/**
 * Counts by prefix, so "logEvent game_over {time=" matches any time, and an empty message counts
 * every log of the tag.
 */
fun logged(tag: String, message: String) =
    ShadowLog.getLogsForTag(tag).count { it.msg.startsWith(message) }

/** Idles the main looper while ButtonView's threads run, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    // Polls every 15 ms for up to 10 s, after which check throws IllegalStateException("timed
    // out"). Each idle lets main-thread work posted by the background threads run before the
    // condition is read again.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(15)
        idleMain()
    }
}

/** A finger on the button's centre (half the width, 5/8 of the height), down or up. */
fun touch(view: ButtonView, action: Int) {
    val now = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(
        MotionEvent.obtain(now, now, action, view.width / 2f, view.height * 5 / 8f, 0)
    )
}

fun gameState(view: ButtonView): ButtonView.GameStates =
    ButtonView::class.java.getDeclaredField("mGameState").let {
        // mGameState is private, so reflection must unlock it before reading.
        it.isAccessible = true
        it.get(view) as ButtonView.GameStates
    }

/** The content of the dialog shown last. */
fun dialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView

/** Holds the button until the timed game starts, then lets go until the game-over dialog shows. */
fun playGame(view: ButtonView) {
    touch(view, MotionEvent.ACTION_DOWN)
    waitUntil { gameState(view) == ButtonView.GameStates.GAME_STATE_STARTED_AFTER_TIMEOUT }
    touch(view, MotionEvent.ACTION_UP)
    waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
}
