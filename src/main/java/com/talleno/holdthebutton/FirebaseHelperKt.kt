/*
 * Sends analytics events, fetching the FirebaseAnalytics instance from the given context on each
 * call. Three helpers send a named event with an empty bundle. The game-over helper adds the time
 * and updates a user property.
 */
@file:JvmName("FirebaseHelperKt")

package com.talleno.holdthebutton

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

fun firebaseLogLeaderboardClick(context: Context) {
    FirebaseAnalytics.getInstance(context).logEvent(FirebaseHelper.ShowLeaderboard, Bundle())
}

fun firebaseLogAchievementsClick(context: Context) {
    FirebaseAnalytics.getInstance(context).logEvent(FirebaseHelper.ShowAchievements, Bundle())
}

fun firebaseLogGameStart(context: Context) {
    FirebaseAnalytics.getInstance(context).logEvent(FirebaseHelper.GameStart, Bundle())
}

/**
 * Time goes out as a string, e.g. 12345 becomes "12345". Each call overwrites the PLAYED property
 * with the latest count.
 */
fun firebaseLogGameOver(context: Context, time: Long, gamePlayed: Long) {
    val bundle = Bundle()
    bundle.putString("time", time.toString())
    FirebaseAnalytics.getInstance(context).logEvent(FirebaseHelper.GameOver, bundle)

    FirebaseAnalytics.getInstance(context)
        .setUserProperty("PLAYED", gamePlayed.toString())
}
