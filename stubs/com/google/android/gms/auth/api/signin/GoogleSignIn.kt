// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin). The sign-in screen is not
// rebuilt: signInIntent only names it, and its result Intent carries the account name as
// AccountManager.KEY_ACCOUNT_NAME. The signed-in account is kept in this stand-in's own
// SharedPreferences; none is there at first, and nothing signs in by itself.
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInAccount internal constructor(val accountName: String)

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        /**
         * build ignores the options handed to Builder and gives empty options, unlike the
         * library's builder, which carries them over with any requested scopes.
         */
        fun build() = GoogleSignInOptions()
    }

    companion object {
        val DEFAULT_GAMES_SIGN_IN = GoogleSignInOptions()
    }
}

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN"
    private const val PREFS = "GoogleSignInStandIn"
    private const val KEY_ACCOUNT = "account"

    /** The application, kept by getClient: getSignedInAccountFromIntent is handed no context. */
    private var appContext: Context? = null

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    internal fun keep(context: Context, accountName: String?) {
        prefs(context).edit().putString(KEY_ACCOUNT, accountName).apply()
    }

    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? =
        prefs(context).getString(KEY_ACCOUNT, null)?.let { GoogleSignInAccount(it) }

    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient {
        appContext = activity.applicationContext
        return GoogleSignInClient(activity.applicationContext)
    }

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        val context = appContext
        if (name == null || context == null) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED)))
        }
        keep(context, name)
        return Tasks.forResult(GoogleSignInAccount(name))
    }
}

class GoogleSignInClient internal constructor(private val context: Context) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)

    /**
     * This reads only the stored account and never contacts Google, unlike the library, which
     * refreshes the sign-in silently.
     */
    fun silentSignIn(): Task<GoogleSignInAccount> =
        GoogleSignIn.getLastSignedInAccount(context)?.let { Tasks.forResult(it) }
            ?: Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))

    fun signOut(): Task<Void> {
        GoogleSignIn.keep(context, null)
        return Tasks.forResult(null)
    }
}
