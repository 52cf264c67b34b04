/*
 * Each test seeds what it needs, then calls the private start, which loads the activity class
 * named by the intent's component, launches it through Host.launch and prints its screen texts.
 * screenTexts walks the window's view tree depth first, skipping hidden subtrees. The installed
 * test writes storage before the launch so the menu has values to show.
 */
package com.talleno.holdthebutton

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talleno.holdthebutton.app.AppActivity
import com.talleno.holdthebutton.app.MainStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The host's part: starts the installed app from the manifest's launcher (AppActivity) and the
 * instant app (BaseActivity) under Robolectric, takes each to resumed and prints the texts its
 * screen shows. Run alone it is the README's start command; its two launches are the installed
 * app's start and the instant app's.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun installedApp() {
        val context = RuntimeEnvironment.getApplication()
        // Two games of 1500 ms and then 750 ms leave last 750, best 1500 and total 2250, which the
        // menu must show as "0.75 sec", "1.50 sec" and "2.25 sec".
        MainStorage.setLastTime(context, 1500)
        MainStorage.setLastTime(context, 750)
        // Stored before the launch, so the activity reads music as off and isMusicAllowed is
        // false.
        MainStorage.setMusicOnOff(context, false)
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = start(launcher)

        assertTrue(activity is AppActivity)
        val texts = screenTexts(activity)
        assertTrue(texts.containsAll(listOf("0.75 sec", "1.50 sec", "2.25 sec")))
        assertEquals(false, (activity as AppActivity).isMusicAllowed)
        assertEquals(1, logged("MobileAds", "loadAd"))
        assertEquals(1, logged("AppActivity", "signInSilently(): failure"))
    }

    @Test
    fun instantApp() {
        val context = RuntimeEnvironment.getApplication()
        // Before start, so BaseActivity is created already seeing the instant flag.
        givenInstantApp()
        val activity = start(Intent(context, BaseActivity::class.java))

        val buttonView = activity.findViewById<ButtonView>(R.id.mainButtonView)
        assertTrue(buttonView.isShown && buttonView.isInstantGame)
        assertTrue(screenTexts(activity).contains(context.getString(R.string.music)))
        assertEquals(1, logged("MobileAds", "loadAd"))
    }

    private fun start(intent: Intent): Activity {
        // asSubclass throws ClassCastException if the component is not an Activity.
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = launch(type, intent).get()
        println("${activity.javaClass.simpleName}: " + screenTexts(activity).joinToString(" | "))
        return activity
    }
}

/** The visible texts of the activity's window, in layout order. */
fun screenTexts(activity: Activity): List<String> {
    val texts = mutableListOf<String>()
    fun walk(view: View) {
        // isShown is false when the view or any ancestor is hidden, so the whole hidden subtree is
        // skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) texts += view.text.toString()
        // Children are visited in index order, which gives the layout order.
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    return texts
}
