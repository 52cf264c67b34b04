/*
 * Stores game statistics and prompt-timing state in a single private SharedPreferences file, and
 * decides when the rate dialog and the Google Play login prompt may appear. Each value goes
 * through the private Long or Boolean helpers, where a missing key reads as 0 or false. Every
 * write uses apply(), so the in-memory value updates at once and reaches disk later, and a read
 * right after a write sees the new value. Counters are incremented by reading, adding one and
 * writing back. Timestamps are stored in milliseconds from System.currentTimeMillis, and the
 * elapsed-time helpers divide by 1000 to give seconds.
 */
package com.talleno.holdthebutton.app

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

object MainStorage
{
    private const val PREFS_NAME = "MyPrefsFile"

    // These key strings are what sits in the file, so changing one makes the stored value read as
    // its default.
    private const val PREFS_BEST_TIME = "BestTime"
    private const val PREFS_LAST_TIME = "LastTime"
    private const val PREFS_TOTAL_TIME = "TotalTime"
    private const val PREFS_STARTED_TIMES = "StartedTimes"
    private const val PREFS_PLAYED_TIMES = "PlayedTimes"
    private const val PREF_RATE_DIALOG_SHOWED_TIMES = "RateDialogX"
    private const val PREF_LAST_RATE_DIALOG_TIME = "RateDialogTime"
    private const val PREF_LAST_GAME_START_TIME = "GameStart"

    private const val PREF_GOOGLE_PLAY_TRIES = "pp_tries"
    private const val PREF_GOOGLE_PLAY_LAST_TIME = "pp_time"

    private const val PREFS_DONT_SHOW_RATE = "DontRate"
    private const val PREFS_MUSIC_OFF = "MusicOff"

    fun getBestTime(context: Context): Long = getLongPref(context, PREFS_BEST_TIME)

    fun getLastTime(context: Context): Long = getLongPref(context, PREFS_LAST_TIME)

    fun getTotalTime(context: Context): Long =
        getLongPref(context, PREFS_TOTAL_TIME)

    fun getStartedCount(context: Context): Long =
        getLongPref(context, PREFS_STARTED_TIMES)

    // The first call writes 1, because the missing key reads as 0.
    fun incrementStartedCount(context: Context) =
        setLongPref(context, PREFS_STARTED_TIMES, getStartedCount(context) + 1)

    fun getPlayedCount(context: Context): Long =
        getLongPref(context, PREFS_PLAYED_TIMES)

    fun incrementPlayedCount(context: Context) =
        setLongPref(context, PREFS_PLAYED_TIMES, getPlayedCount(context) + 1)

    fun isDontShowRateDialog(context: Context): Boolean =
        getBooleanPref(context, PREFS_DONT_SHOW_RATE)

    // A null context is ignored, and nothing is stored.
    fun setDontShowRateDialog(context: Context?)
    {
        if (context != null)
        {
            setBooleanPref(context, PREFS_DONT_SHOW_RATE, true)
        }
    }

    // With a null context, music counts as on.
    fun isMusicOff(context: Context?): Boolean =
        context?.let {
            getBooleanPref(it, PREFS_MUSIC_OFF)
        } ?: false

    // The stored flag is the inverse of the argument, so musicOn = true writes MusicOff = false.
    fun setMusicOnOff(context: Context, musicOn: Boolean)
    {
        setBooleanPref(context, PREFS_MUSIC_OFF, !musicOn)
    }

    fun toggleMusicOnOff(context: Context): Boolean
    {
        val newMusicState = !isMusicOff(context)
        setBooleanPref(context, PREFS_MUSIC_OFF, newMusicState)
        return newMusicState
    }

    private fun getLongPref(context: Context, prefName: String): Long
    {
        return context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).getLong(
            prefName, 0
        )
    }

    private fun setLongPref(context: Context, prefName: String, data: Long)
    {
        val settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = settings.edit()
        editor.putLong(prefName, data)
        editor.apply()
    }

    private fun getBooleanPref(context: Context, prefName: String): Boolean
    {
        return context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).getBoolean(
            prefName, false
        )
    }

    private fun setBooleanPref(context: Context, prefName: String, data: Boolean)
    {
        val settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = settings.edit()
        editor.putBoolean(prefName, data)
        editor.apply()
    }

    // LastTime is always overwritten, BestTime changes only on a strictly greater value, and
    // TotalTime grows by the full lastTime. For example, with best 50 and total 200, lastTime 70
    // gives best 70 and total 270, while lastTime 50 leaves best at 50 and gives total 250.
    fun setLastTime(context: Context, lastTime: Long)
    {
        setLongPref(context, PREFS_LAST_TIME, lastTime)

        val oldBest: Long = getBestTime(context)
        val totalTime: Long = getTotalTime(context)

        if (oldBest < lastTime)
        {
            setLongPref(context, PREFS_BEST_TIME, lastTime)
        }
        setLongPref(context, PREFS_TOTAL_TIME, totalTime + lastTime)
    }

    // Records when the dialog was shown and bumps its count, and both feed isTimeToShowRateDialog.
    fun rateDialogWasShowed(context: Context?)
    {
        if (context == null)
        {
            return
        }
        setLongPref(context, PREF_LAST_RATE_DIALOG_TIME, System.currentTimeMillis())
        increaseRateDialogShowedTimes(context)
    }

    private fun rateDialogShowedTimes(context: Context): Long
            = getLongPref(context, PREF_RATE_DIALOG_SHOWED_TIMES)

    private fun increaseRateDialogShowedTimes(context: Context)
    {
        setLongPref(context, PREF_RATE_DIALOG_SHOWED_TIMES, rateDialogShowedTimes(context) + 1)
    }

    // If the dialog was never shown, the stored time is 0, so the result is seconds since the
    // epoch and the 48-hour check passes.
    private fun timeFromLastRateDialogShow(context: Context): Long =
        (System.currentTimeMillis() - getLongPref(context, PREF_LAST_RATE_DIALOG_TIME)) / 1000

    fun setLastGameStartTime(context: Context)
    {
        setLongPref(context, PREF_LAST_GAME_START_TIME, System.currentTimeMillis())
    }

    // With no game start stored, this is likewise huge, so the 30-minute check fails.
    private fun timeFromLastGame(context: Context): Long =
        (System.currentTimeMillis() - getLongPref(context, PREF_LAST_GAME_START_TIME)) / 1000

    // The checks run in order and the first failure returns false. Showing requires no opt-out, a
    // shown count of at most 3, 48 hours since the last showing, at least two games played, a game
    // started within 30 minutes, and a total time above 120000.
    fun isTimeToShowRateDialog(context: Context?): Boolean
    {
        val TAG: String = javaClass.name
        if (context == null)
        {
            return false
        }
        if (isDontShowRateDialog(context))
        {
            Log.d(TAG, "isDontShowRateDialog = false")
            return false
        }
        Log.d(TAG, "isDontShowRateDialog = true")

        // Counts 0 to 3 pass, so four showings can be recorded before this blocks.
        if (rateDialogShowedTimes(context) > 3)
        {
            Log.d(TAG, "rateDialogShowedTimes = ${rateDialogShowedTimes(context)} > false")
            return false
        }
        Log.d(TAG, "rateDialogShowedTimes = ${rateDialogShowedTimes(context)} > true")

        // The limit is 172800 seconds. A dialog shown 36 hours ago gives 129600, which is below
        // it, so the method returns false.
        if (timeFromLastRateDialogShow(context) < 48 * 60 * 60)
        {
            Log.d(
                TAG,
                "timeFromLastRateDialogShow = ${timeFromLastRateDialogShow(context)} > false"
            )
            return false
        }
        Log.d(TAG, "timeFromLastRateDialogShow = ${timeFromLastRateDialogShow(context)} > true")
        if (getPlayedCount(context) < 2)
        {
            Log.d(TAG, "getPlayedCount = ${getPlayedCount(context)} > false")
            return false
        }
        Log.d(TAG, "getPlayedCount = ${getPlayedCount(context)} > true")
        // The limit is 1800 seconds, and the check uses the last game's start time, not its end
        // time.
        if (timeFromLastGame(context) > 30 * 60)
        {
            Log.d(TAG, "timeFromLastGame = ${timeFromLastGame(context)} > false")
            return false
        }
        Log.d(TAG, "timeFromLastGame = ${timeFromLastGame(context)} > true")
        // This compares against the sum of the lastTime values from setLastTime. The comparison is
        // strict, so exactly 120000 returns false.
        if ((getTotalTime(context) > 2 * 60 * 1000))
        {
            Log.d(TAG, "getTotalTime = ${getTotalTime(context)} > true")
            return true
        }
        Log.d(TAG, "getTotalTime = ${getTotalTime(context)} > false")
        return false
    }

    ////// GOOGLE PLAY LOGIN
    fun setGooglePlayForcedLogin(context: Context)
    {
        // The timestamp and the try count together gate isTimeToShowGooglePlayLogin.
        setLongPref(context, PREF_GOOGLE_PLAY_LAST_TIME, System.currentTimeMillis())
        setLongPref(context, PREF_GOOGLE_PLAY_TRIES, getLongPref(context, PREF_GOOGLE_PLAY_TRIES) + 1)
    }

    fun isTimeToShowGooglePlayLogin(context: Context): Boolean
    {
        // The limit is 10000 milliseconds. With no stored time, the difference is the whole epoch
        // time, so the check passes.
        if (System.currentTimeMillis() - getLongPref(context, PREF_GOOGLE_PLAY_LAST_TIME) < 10 * 1000)
        {
            return false
        }
        // Tries 0 to 3 pass, so four forced logins can be recorded before the prompt stops.
        if (getLongPref(context, PREF_GOOGLE_PLAY_TRIES) > 3)
        {
            return false
        }
        return true
    }
}
