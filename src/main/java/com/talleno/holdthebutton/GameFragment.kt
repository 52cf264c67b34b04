/*
 * Fragment for the game screen. It inflates the layout and, when the host implements
 * ActivityInterface, binds the music checkbox and the main button to that host. An AppCompat host
 * gets the layout's toolbar as its action bar. The options menu depends on whether the app runs as
 * an instant app, and its items lead to the host's backToMenu, an install prompt or the privacy
 * policy screen.
 */
package com.talleno.holdthebutton

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import com.google.android.instantapps.InstantApps

class GameFragment : Fragment() {

    companion object {
        val TAG = GameFragment::class.java.simpleName
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_game, container, false)

        // Runs before the listener is attached, so loading the saved flag does not fire the
        // listener and write the same value back into the host.
        activity?.let { activity ->
            if (activity is ActivityInterface) {
                view.findViewById<CheckBox>(R.id.checkboxMusic).apply {
                    isChecked = activity.isMusicAllowed
                }
            }
        }
        // If the host lacks ActivityInterface, toggling changes only the checkbox.
        view.findViewById<CheckBox>(R.id.checkboxMusic).setOnCheckedChangeListener { _, isChecked ->
            activity?.let {
                if (it is ActivityInterface) {
                    it.isMusicAllowed = isChecked
                }
            }
        }

        // The button receives the host as its callback. A host without ActivityInterface leaves
        // the button with no interface set here.
        activity?.let { activity ->
            if (activity is ActivityInterface) {
                view.findViewById<ButtonView>(R.id.mainButtonView).also {
                    it.setActivityInterface(activity)
                }
            }
        }

        // Options menu callbacks are only requested for an AppCompat host. The title is blanked so
        // the toolbar shows no text.
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).setSupportActionBar(view.findViewById<Toolbar>(R.id.game_toolbar))
            (activity as AppCompatActivity).supportActionBar?.title = ""
            setHasOptionsMenu(true)
        }
        return view
    }

    /**
     * Instant runs hide "back to menu". Installed runs hide download and privacy policy. With no
     * activity attached, every inflated item stays visible.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_game, menu)
        activity?.let { activity ->
            if (InstantApps.isInstantApp(activity)) {
                menu?.findItem(R.id.action_back_to_menu)?.isVisible = false
            } else {
                menu?.findItem(R.id.action_download_game)?.isVisible = false
                menu?.findItem(R.id.action_privacy_policy)?.isVisible = false
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_back_to_menu -> {
                if (activity is ActivityInterface) {
                    (activity as ActivityInterface).backToMenu()
                }
                // This return leaves the method directly and gives the same result as the other
                // branches.
                return true
            }
            R.id.action_download_game -> {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.instatntapp_url))
                )
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                val extras = Bundle()
                extras.putString("KEY", "DATA")
                intent.putExtras(extras)
                // The browsable view intent, with the extras above, is handed to the install
                // prompt with request code 0.
                activity?.let { InstantApps.showInstallPrompt(it, intent, 0, "InstantApp") }
                true
            }
            R.id.action_privacy_policy -> {
                startActivity(Intent(context, PrivacyPolicyActivity::class.java))
                true
            }
            else -> {
                // Unknown ids, and a null item, fall through to the base handling.
                super.onOptionsItemSelected(item)
            }
        }
    }
}
