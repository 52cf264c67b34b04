@file:JvmName("FirebaseHelperKt")

package com.talleno.holdthebutton

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The bundle is empty, so the click and start events carry no parameters.
 */
fun firebaseLogLeaderboardClick(context: Context) {
    val eventName = FirebaseHelper.ShowLeaderboard
    val bundle = Bundle()
    FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle)
}

fun firebaseLogAchievementsClick(context: Context) {
    val eventName = FirebaseHelper.ShowAchievements
    val bundle = Bundle()
    FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle)
}

fun firebaseLogGameStart(context: Context) {
    val eventName = FirebaseHelper.GameStart
    val bundle = Bundle()
    FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle)
}

/**
 * time is sent as a string event parameter. gamePlayed is not part of the event; it sets the
 * PLAYED user property instead.
 */
fun firebaseLogGameOver(context: Context, time: Long, gamePlayed: Long) {
    val eventName = FirebaseHelper.GameOver
    val bundle = Bundle()
    bundle.putString("time", time.toString())
    FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle)

    FirebaseAnalytics.getInstance(context)
        .setUserProperty("PLAYED", gamePlayed.toString())
}
