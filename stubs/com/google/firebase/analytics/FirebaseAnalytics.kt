// Stand-in for Firebase Analytics (com.google.firebase.analytics): nothing is sent; each event and
// user property is written to the Android log with its name and values.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        // getString gives null for parameters that are not strings, so numeric values log as null.
        val values = params?.keySet()?.sorted()?.joinToString { "$it=${params.getString(it)}" }
        Log.i(TAG, "logEvent $name {${values ?: ""}}")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "setUserProperty $name=$value")
    }

    companion object {
        const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context) = instance
    }
}
