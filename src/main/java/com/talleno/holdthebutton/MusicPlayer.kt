/*
 * Wraps one MediaPlayer that loads the music asset and loops it. Loading happens in the
 * constructor, and an IOException there is printed and leaves the player unprepared. playMusic
 * starts or resumes playback and can rewind first. stopMusic pauses rather than stops, so a later
 * start can resume.
 */
package com.talleno.holdthebutton

import android.content.res.AssetManager
import android.media.MediaPlayer
import android.util.Log

import java.io.IOException

class MusicPlayer(assetsManager: AssetManager) {
    private val player = MediaPlayer()
    private val musicFile = "music.mp3"
    private val TAG = MusicPlayer::class.java.simpleName


    init {
        try {
            val assetDescriptor = assetsManager.openFd(musicFile)
            player.setDataSource(
                    assetDescriptor.fileDescriptor,
                    assetDescriptor.startOffset,
                    assetDescriptor.length
            )
            // The player keeps its own copy of the descriptor.
            assetDescriptor.close()
            // prepare blocks the calling thread until the player is ready.
            player.prepare()
            player.isLooping = true
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    fun playMusic(fromZero: Boolean) {
        if (fromZero) {
            player.seekTo(0)
        }
        player.start()
        Log.d(TAG, "playMusic()")
    }

    fun stopMusic() {
        // The guard makes stopping a silent player a no-op.
        if (player.isPlaying) {
            player.pause()
            Log.d(TAG, "stopMusic()")
        }
    }
}
