/*
 * Host actions and stats a menu screen needs: game start, store, rating, leaderboards,
 * achievements, sign-in, times.
 */
package com.talleno.holdthebutton

interface MenuInterface {
    fun startGame()
    fun openAppStoreWithThisGame()
    fun mayToShowRateDialog()

    fun showLeaderboard()
    fun showAchievements()

    val isSignedIn: Boolean

    val totalTime: Long
    val bestTime: Long
}
