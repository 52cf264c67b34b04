/*
 * Event names that the logging helpers in FirebaseHelperKt send to analytics.
 */
package com.talleno.holdthebutton

class FirebaseHelper {
    companion object {
        const val GameStart = "game_start"
        const val GameOver = "game_over"
        const val ShowLeaderboard = "show_leaderboard"
        const val ShowAchievements = "show_achievements"
    }
}
