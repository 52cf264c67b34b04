package com.talleno.holdthebutton

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** What a device gives the app and Robolectric does not: the media behind assets/music.mp3. */
fun givenMusicMedia() {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
