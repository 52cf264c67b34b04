/*
 * Contract a game screen uses to reach its host: music flags, best time, navigation, game over,
 * sharing, achievements.
 */
package com.talleno.holdthebutton

import android.view.View

interface ActivityInterface {

    var isMusicAllowed: Boolean
    var isMusicPlaying: Boolean

    var bestTime: Long

    fun backToMenu()
    fun gameStart()
    fun gameOver(score: Long)
    fun shareScreenshot(view: View)

    fun tryToUpdateAchievements(score: Long)
}
