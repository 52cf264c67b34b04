// Stand-in for Google Play Games services (com.google.android.gms.games). The games screens are
// not rebuilt: their intents only name them. What is sent is written to the Android log.
package com.google.android.gms.games

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Games {
    const val TAG = "Games"
    const val ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD"
    const val ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS"
    const val EXTRA_LEADERBOARD_ID = "leaderboardId"

    fun getLeaderboardsClient(activity: Activity, account: GoogleSignInAccount) = LeaderboardsClient()

    fun getAchievementsClient(activity: Activity, account: GoogleSignInAccount) = AchievementsClient()

    fun getGamesClient(activity: Activity, account: GoogleSignInAccount) = GamesClient()
}

class LeaderboardsClient internal constructor() {
    fun getLeaderboardIntent(leaderboardId: String): Task<Intent> = Tasks.forResult(
        Intent(Games.ACTION_SHOW_LEADERBOARD).putExtra(Games.EXTRA_LEADERBOARD_ID, leaderboardId)
    )

    /**
     * The score is only logged, unlike the library, which submits it to the Play Games
     * leaderboard.
     */
    fun submitScore(leaderboardId: String, score: Long) {
        Log.i(Games.TAG, "submitScore $leaderboardId $score")
    }
}

class AchievementsClient internal constructor() {
    fun getAchievementsIntent(): Task<Intent> = Tasks.forResult(Intent(Games.ACTION_SHOW_ACHIEVEMENTS))

    /**
     * The achievement is only logged, never unlocked in Play Games.
     */
    fun unlock(achievementId: String) {
        Log.i(Games.TAG, "unlock $achievementId")
    }
}

class GamesClient internal constructor() {
    fun setGravityForPopups(gravity: Int) {
        Log.i(Games.TAG, "setGravityForPopups $gravity")
    }

    fun setViewForPopups(view: View) {
        Log.i(Games.TAG, "setViewForPopups ${view.id}")
    }
}
