/*
 * Shows the game's main menu. onCreateView inflates the layout, wires four buttons, fills three
 * time labels from MainStorage and installs the toolbar as the action bar. Actions that need game
 * services are handed to the host activity through MenuInterface or AppActivity, and each is
 * skipped when the host is not of that type. The options menu is kept in fragmentMenu once
 * onCreateOptionsMenu runs, so updateMenu can switch the sign-in and sign-out items to match
 * isSignedIn; before that it changes nothing. Store links try the market URI first and fall back
 * to the web page.
 */
package com.talleno.holdthebutton.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.google.firebase.analytics.FirebaseAnalytics
import com.talleno.holdthebutton.ActivityInterface
import com.talleno.holdthebutton.MenuInterface
import com.talleno.holdthebutton.PrivacyPolicyActivity
import com.talleno.holdthebutton.TimeFormatHelper

class MenuFragment : Fragment() {
    companion object {
        val TAG = MenuFragment::class.java.simpleName
    }

    /**
     * Assigned in onCreateView; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var _view: View
    /**
     * Null until onCreateOptionsMenu stores the inflated menu; updateMenu reads it from here.
     */
    var fragmentMenu: Menu? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        _view = inflater.inflate(R.layout.fragment_menu, container, false)
        _view.findViewById<Button>(R.id.buttonPlay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val app = activity
                if (app is MenuInterface) {
                    app.startGame()
                }
            }
        })

        _view.findViewById<Button>(R.id.buttonMoreGames).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(Intent.ACTION_VIEW)
                // The market scheme needs an installed store app. Without one, startActivity
                // throws ActivityNotFoundException and the catch below retries the same intent
                // with the web address.
                intent.data = Uri.parse("market://search?q=pub:Example Developer")
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    intent.data = Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")
                    startActivity(intent)
                }

                // context is null once the fragment is detached, and in that case the event is not
                // logged.
                context?.let {
                    FirebaseAnalytics.getInstance(it).logEvent("more_games", Bundle())
                }
            }
        })

        _view.findViewById<Button>(R.id.buttonShowLeaderboard).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val app = activity
                if (app is MenuInterface) {
                    app.showLeaderboard()
                    // The host activity itself serves as the Context for analytics.
                    FirebaseAnalytics.getInstance(app).logEvent("show_leaderboard", Bundle())
                }
            }
        })

        _view.findViewById<Button>(R.id.buttonShowAchievements).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val app = activity
                if (app is MenuInterface) {
                    app.showAchievements()
                    FirebaseAnalytics.getInstance(app).logEvent("show_achievements", Bundle())
                }
            }
        })

        // Each label shows a stored time passed through formatMenuTime; with no context the labels
        // keep their layout text.
        context?.let {
            _view.findViewById<TextView>(R.id.textMenuLastTime).text = TimeFormatHelper.formatMenuTime(MainStorage.getLastTime(it))
            _view.findViewById<TextView>(R.id.textMenuBestTime).text = TimeFormatHelper.formatMenuTime(MainStorage.getBestTime(it))
            _view.findViewById<TextView>(R.id.textMenuTotalTime).text = TimeFormatHelper.formatMenuTime(MainStorage.getTotalTime(it))
        }

        val activity = activity
        if (activity is AppCompatActivity) {
            // The title is set to empty so the toolbar shows only the inflated menu items, not the
            // app name.
            activity.setSupportActionBar(_view.findViewById<Toolbar>(R.id.my_toolbar))
            activity.supportActionBar?.title = ""
        }
        if (activity is ActivityInterface) {
            // Opening the menu marks the host's music as not playing.
            activity.isMusicPlaying = false
        }

        // Without this the framework never calls onCreateOptionsMenu for this fragment, so
        // fragmentMenu would stay null.
        setHasOptionsMenu(true)

        return _view
    }

    /**
     * Shows exactly one of the two sign-in items: sign-in when not signed in, sign-out when signed
     * in. The ?. calls do nothing until fragmentMenu is set, and an IllegalStateException raised
     * during the check is logged while the visibility stays as it was.
     */
    fun updateMenu() {
        try {
            val activity = activity
            if (activity is MenuInterface) {
                if (activity.isSignedIn) {
                    fragmentMenu?.findItem(R.id.action_google_sign_in)?.isVisible = false
                    fragmentMenu?.findItem(R.id.action_google_sign_out)?.isVisible = true
                } else {
                    fragmentMenu?.findItem(R.id.action_google_sign_in)?.isVisible = true
                    fragmentMenu?.findItem(R.id.action_google_sign_out)?.isVisible = false
                }
            }
        } catch (e: IllegalStateException) {
            Log.e(TAG, e.toString())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_main, menu)
        // Stored before updateMenu runs, because updateMenu reads this field to toggle the items.
        fragmentMenu = menu
        updateMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle item selection
        val activity = activity
        when (item?.itemId) {
            // Sign-in and sign-out need the concrete AppActivity; with any other host these items
            // do nothing.
            R.id.action_google_sign_in -> {
                if (activity is AppActivity) activity.startSignInIntent()
            }
            R.id.action_google_sign_out -> {
                if (activity is AppActivity) activity.googlePlaySignOut()
            }
            R.id.action_rate -> {
                openAppStoreWithThisGame()
            }
            R.id.action_privacy_policy -> {
                startActivity(Intent(context, PrivacyPolicyActivity::class.java))
            }
            else -> {

            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun openAppStoreWithThisGame() {
        // The flag is set before the store is opened, even when no package name is available and
        // nothing launches.
        MainStorage.setDontShowRateDialog(context)

        activity?.packageName?.let {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$it"))
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // Fallback used when no app handles the market URI, in the same way as the
                // more-games button.
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id=$it")
                startActivity(intent)
            }
        }
    }
}
