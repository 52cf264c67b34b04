// Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad is fetched or shown; a
// request is only written to the Android log.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View

private const val TAG = "MobileAds"

object MobileAds {
    /**
     * Here it only logs the id, while the real call also starts the Mobile Ads SDK.
     */
    fun initialize(context: Context, appId: String) {
        Log.i(TAG, "initialize $appId")
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** A plain, empty banner view that layouts can inflate. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {
        Log.i(TAG, "loadAd")
    }
}
