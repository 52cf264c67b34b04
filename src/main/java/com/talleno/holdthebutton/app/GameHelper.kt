/*
 * Reports a player's held time to Google Play Games: each achievement is unlocked once, and the
 * best-time leaderboard gets a score only when it beats the last score submitted. The two
 * AccomplishmentsOutbox instances work as a pair: score is refreshed from the incoming time,
 * tmpScore holds what was already sent, and every send is decided by comparing the two. Both try
 * methods do nothing when no Google account is signed in. The client calls are posted to the
 * activity's UI thread, while the comparisons and baseline updates run on the calling thread.
 */
package com.talleno.holdthebutton.app

import android.app.Activity
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.games.Games

class GameHelper(val context: Activity) {

    val TAG = javaClass.name

    val score = AccomplishmentsOutbox()
    /**
     * tmpScore is the baseline of what was already sent: its flags for the achievements, its score
     * for the leaderboard.
     */
    val tmpScore = AccomplishmentsOutbox()

    fun tryUpdateAchievements(time: Long) {
        // Returning here happens before score is touched, so a call made while signed out changes
        // neither outbox.
        val lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(context) ?: return
        score.update(time)
        // An unlock is sent only when a flag is set in score but not yet in tmpScore, so repeated
        // calls don't resend it while tmpScore keeps that flag.
        if (score.mAchievementOneMinute && !tmpScore.mAchievementOneMinute) {
            Log.d(TAG, "Sending mAchievementOneMinute")
            // The account and context are captured now, and the unlock runs later on the UI
            // thread.
            context.runOnUiThread()
            {
                Games.getAchievementsClient(context, lastSignedInAccount)
                    .unlock(context.getString(R.string.achievement_one_minute))
            }
        }
        if (score.mAchievement5Minutes && !tmpScore.mAchievement5Minutes) {
            Log.d(TAG, "Sending mAchievement5Minutes")
            context.runOnUiThread()
            {
                Games.getAchievementsClient(context, lastSignedInAccount)
                    .unlock(context.getString(R.string.achievement_5_minutes))
            }
        }
        if (score.mAchievement1000Seconds && !tmpScore.mAchievement1000Seconds) {
            Log.d(TAG, "Sending mAchievement1000Seconds")
            context.runOnUiThread()
            {
                Games.getAchievementsClient(context, lastSignedInAccount)
                    .unlock(context.getString(R.string.achievement_1000_seconds))
            }
        }
        if (score.mAchievement30Minutes && !tmpScore.mAchievement30Minutes) {
            Log.d(TAG, "Sending mAchievement30Minutes")
            context.runOnUiThread()
            {
                Games.getAchievementsClient(context, lastSignedInAccount)
                    .unlock(context.getString(R.string.achievement_30_minutes))
            }
        }
        if (score.mAchievementOneHour && !tmpScore.mAchievementOneHour) {
            Log.d(TAG, "Sending mAchievementOneHour")
            context.runOnUiThread()
            {
                Games.getAchievementsClient(context, lastSignedInAccount)
                    .unlock(context.getString(R.string.achievement_one_hour))
            }
        }
        if (score.mAchievement4Hours && !tmpScore.mAchievement4Hours) {
            Log.d(TAG, "Sending mAchievement4Hours")
            context.runOnUiThread()
            {
                Games.getAchievementsClient(context, lastSignedInAccount)
                    .unlock(context.getString(R.string.achievement_4_hours))
            }
        }
        if (score.mAchievementOneDay && !tmpScore.mAchievementOneDay) {
            Log.d(TAG, "Sending mAchievementOneDay")
            context.runOnUiThread()
            {
                Games.getAchievementsClient(context, lastSignedInAccount)
                    .unlock(context.getString(R.string.achievement_one_day))
            }
        }
        // This must stay after all the checks above, because updating tmpScore earlier would hide
        // every newly set flag. The score baseline stays the last score sent.
        val sentScore = tmpScore.mScore
        tmpScore.update(time)
        // Only the flags advance here; mScore goes back to the last submitted value, so a higher
        // score set by update(time) still wins the comparison in tryUpdateScore.
        tmpScore.mScore = sentScore
    }

    /**
     * Both outboxes get the state update gives for time zero, which makes the send baseline zero
     * again.
     */
    fun reset() {
        score.update(0)
        tmpScore.update(0)
    }

    fun tryUpdateScore(time: Long) {
        val lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(context) ?: return
        score.update(time)
        // The comparison is strict, so an equal score is not submitted again.
        if (score.mScore > tmpScore.mScore) {
            Log.d(TAG, "Sending best score " + score.mScore)
            context.runOnUiThread()
            {
                Games.getLeaderboardsClient(context, lastSignedInAccount).submitScore(
                    context.getString(R.string.leaderboard_best_time), score.mScore
                )
            }
            // The baseline moves as soon as the submit is posted, without waiting for its result,
            // and update also brings tmpScore's flags up to this time.
            tmpScore.update(time)
        }
    }
}
