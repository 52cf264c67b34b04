// Stand-in for Instant Apps (com.google.android.instantapps): whether the app runs instant is
// Android's own answer; the install prompt is the store page of this package.
package com.google.android.instantapps

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

object InstantApps {
    const val EXTRA_REFERRER = "referrer"

    fun isInstantApp(context: Context) = context.packageManager.isInstantApp

    /** The post-install intent goes with the store page as Intent.EXTRA_INTENT. */
    fun showInstallPrompt(activity: Activity, postInstallIntent: Intent?, requestCode: Int, referrer: String?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
            .putExtra(Intent.EXTRA_INTENT, postInstallIntent)
            .putExtra(EXTRA_REFERRER, referrer)
        activity.startActivityForResult(intent, requestCode)
    }
}
