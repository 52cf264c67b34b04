/*
 * Base for game host activities: ties music playback to two observable flags, logs game starts and
 * shares screenshots. isMusicAllowed holds the user's choice and isMusicPlaying whether a game is
 * running. Each flag's callback checks the other, so music plays only while both are true. The
 * MusicPlayer is built lazily on first use. Sharing merges the root view and fragment container
 * into one bitmap, writes it as a JPEG to the cache directory and offers it through a chooser.
 */
package com.talleno.holdthebutton

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.FrameLayout

import java.io.File
import java.io.FileOutputStream

import kotlin.properties.Delegates

abstract class MotherActivity : AppCompatActivity(), ActivityInterface {

    /**
     * Setting the flag true restarts the music from the beginning when music is allowed.
     */
    override fun gameStart() {
        firebaseLogGameStart(this)
        isMusicPlaying = true
    }

    /**
     * The callback runs on every assignment, even of the same value. Allowing music during a game
     * resumes from the current position. Toggling while no game runs changes nothing audible.
     */
    override var isMusicAllowed: Boolean by Delegates.observable(true) { _, _, newValue ->
        if (newValue && isMusicPlaying) {
            mediaPlayer.playMusic(false)
        } else if (!newValue && isMusicPlaying) {
            mediaPlayer.stopMusic()
        }
    }

    /**
     * Initial values of the observable flags do not run their callbacks, so the assets are loaded
     * on the first flag assignment.
     */
    private val mediaPlayer: MusicPlayer by lazy {
        MusicPlayer(assets)
    }

    /**
     * Setting false always calls stopMusic, which only pauses when something is playing.
     */
    override var isMusicPlaying: Boolean by Delegates.observable(false) { _, _, new ->
        if (new) {
            if (isMusicAllowed) {
                mediaPlayer.playMusic(true)
            }
        } else {
            mediaPlayer.stopMusic()
        }
    }

    override fun shareScreenshot(view: View) {
        try {
            // take screenshot
            val cachePath = applicationContext.cacheDir
            val root = view.rootView
            root.isDrawingCacheEnabled = true
            root.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH)
            // The cache bitmap is copied before the cache is disabled, because disabling it frees
            // that cache.
            val rootBitmap = Bitmap.createBitmap(root.drawingCache)
            root.isDrawingCacheEnabled = false

            val container = findViewById<FrameLayout>(R.id.fragmentContainer)
            container.isDrawingCacheEnabled = true
            container.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH)
            val containerBitmap = Bitmap.createBitmap(container.drawingCache)
            container.isDrawingCacheEnabled = false

            // The result takes the container's size, and the root is centred on it. For example, a
            // 1080x1920 container and a 1080x2160 root give an offset of (0, -120), which trims
            // 120 px from the root's top and bottom.
            val result =
                Bitmap.createBitmap(
                        containerBitmap.width,
                        containerBitmap.height,
                        containerBitmap.config)
            val canvas = Canvas(result)
            canvas.drawBitmap(containerBitmap, Matrix(), null)
            canvas.drawBitmap(
                    rootBitmap,
                    (containerBitmap.width - rootBitmap.width) * 0.5f,
                    (containerBitmap.height - rootBitmap.height) * 0.5f,
                    null)

            // save screenshot
            val path = cachePath.absolutePath + "/HoldTheButton.jpeg"
            // The fixed name means each share overwrites the previous image.
            val imageFile = File(path)
            val fOut = FileOutputStream(imageFile)
            result.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
            fOut.flush()
            fOut.close()

            openScreenshot(imageFile)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun openScreenshot(imageFile: File) {
        // The authority must match the one the provider is registered under, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
                applicationContext,
                applicationContext.packageName + ".provider",
                imageFile)

        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(
                Intent.EXTRA_TEXT,
        "I can play #HoldTheButton " + TimeFormatHelper.formatMenuTime(bestTime) + "! Beat me if you can http://share.example/game")
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.type = "image/*"
        // Without this grant the receiving app could not read the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(
                shareIntent, getString(R.string.share_with)))
    }
}
