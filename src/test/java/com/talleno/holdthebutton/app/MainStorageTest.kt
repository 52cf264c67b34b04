/*
 * Writes straight to the preference file and keys MainStorage reads, pushing one gate past its
 * limit at a time. Each rateDueAfter call clears the file, sets every rate-prompt gate to pass,
 * then applies a single change, so every false result comes from that change alone. Further tests
 * pin the last, best and total accounting, the throttling of the Play login offer, and when
 * AccomplishmentsOutbox's flags turn on.
 */
package com.talleno.holdthebutton.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on: MainStorage's times and gates, AccomplishmentsOutbox's thresholds. */
@RunWith(RobolectricTestRunner::class)
class MainStorageTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
    /**
     * Read once per test; setAgo stores now minus ms, so at least ms has passed when MainStorage
     * checks.
     */
    private val now = System.currentTimeMillis()

    private fun setAgo(key: String, ms: Long) = prefs.edit().putLong(key, now - ms).commit()

    /** Whether the rate prompt is due once every gate passes, then [change] is made. */
    private fun rateDueAfter(change: () -> Unit): Boolean {
        prefs.edit().clear().commit()
        // A total of 120 001 is just over the gate; a total of exactly 120 000 fails it.
        MainStorage.setLastTime(context, 120_001)
        MainStorage.incrementPlayedCount(context)
        MainStorage.incrementPlayedCount(context)
        MainStorage.setLastGameStartTime(context)
        change()
        return MainStorage.isTimeToShowRateDialog(context)
    }

    @Test
    fun ratePromptNeedsEveryGate() {
        assertTrue(rateDueAfter {})
        // A null context is never due.
        assertFalse(MainStorage.isTimeToShowRateDialog(null))
        assertFalse(rateDueAfter { MainStorage.setDontShowRateDialog(context) })
        assertFalse(rateDueAfter { MainStorage.rateDialogWasShowed(context) })
        // After one showing, 48 h plus 1 s is long enough; after three showings, 49 h is; after
        // four, the prompt never comes back.
        assertTrue(rateDueAfter { MainStorage.rateDialogWasShowed(context); setAgo("RateDialogTime", 48 * 3600_000L + 1000) })
        assertTrue(rateDueAfter { repeat(3) { MainStorage.rateDialogWasShowed(context) }; setAgo("RateDialogTime", 49 * 3600_000L) })
        assertFalse(rateDueAfter { repeat(4) { MainStorage.rateDialogWasShowed(context) }; setAgo("RateDialogTime", 49 * 3600_000L) })
        // One played game is too few; the gate needs two.
        assertFalse(rateDueAfter { prefs.edit().putLong("PlayedTimes", 1).commit() })
        // A game start 31 minutes ago is too old for the prompt.
        assertFalse(rateDueAfter { setAgo("GameStart", 31 * 60_000L) })
        assertFalse(rateDueAfter { prefs.edit().putLong("TotalTime", 120_000).commit() })
    }

    @Test
    fun setLastTimeKeepsTheBestAndAddsToTheTotal() {
        MainStorage.setLastTime(context, 5_000)
        MainStorage.setLastTime(context, 7_000)
        MainStorage.setLastTime(context, 3_000)

        assertEquals(3_000, MainStorage.getLastTime(context))
        assertEquals(7_000, MainStorage.getBestTime(context))
        // 5 000 + 7 000 + 3 000 gives a total of 15 000; best stays 7 000 while last follows the
        // latest call.
        assertEquals(15_000, MainStorage.getTotalTime(context))
    }

    @Test
    fun googlePlayLoginIsOfferedAtMostFourTimesTenSecondsApart() {
        assertTrue(MainStorage.isTimeToShowGooglePlayLogin(context))
        MainStorage.setGooglePlayForcedLogin(context)
        // One forced login blocks the offer until more than 10 s pass; after four in all, it stays
        // blocked even then.
        assertFalse(MainStorage.isTimeToShowGooglePlayLogin(context))
        setAgo("pp_time", 10_001)
        assertTrue(MainStorage.isTimeToShowGooglePlayLogin(context))

        repeat(3) { MainStorage.setGooglePlayForcedLogin(context) }
        setAgo("pp_time", 10_001)
        assertFalse(MainStorage.isTimeToShowGooglePlayLogin(context))
    }

    @Test
    fun outboxFlagsTurnOnAtTheirThresholdsAndStayOn() {
        val outbox = AccomplishmentsOutbox()
        assertTrue(outbox.isEmpty())
        outbox.update(59_999)
        // 59 999 ms is 1 ms short of a minute: the flag stays off, yet the outbox holds the score
        // and is not empty.
        assertFalse(outbox.mAchievementOneMinute)
        assertFalse(outbox.isEmpty())

        // 1 000 000 ms (about 16.7 minutes) passes the one-minute, 5-minute and 1000-second marks
        // but not 30 minutes.
        outbox.update(1_000_000)
        assertTrue(outbox.mAchievementOneMinute && outbox.mAchievement5Minutes && outbox.mAchievement1000Seconds)
        assertFalse(outbox.mAchievement30Minutes)
        outbox.update(86_400_000)
        assertTrue(outbox.mAchievement30Minutes && outbox.mAchievementOneHour && outbox.mAchievement4Hours && outbox.mAchievementOneDay)

        // The score follows the latest update down to 0 while flags already on stay on.
        outbox.update(0)
        assertEquals(0, outbox.mScore)
        assertTrue(outbox.mAchievementOneDay)
    }
}
