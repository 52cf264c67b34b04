/*
 * Builds the rate-us dialog from a custom layout on an AlertDialog with a transparent window and
 * gives its three buttons their actions. Later only logs the choice and closes the dialog. Yes
 * hands off to the host's openAppStoreWithThisGame. No opens an email chooser and sets the
 * don't-show flag in MainStorage. Each listener captures the built dialog so it can dismiss it,
 * and MainStorage is told the dialog was shown every time it is built.
 */
package com.talleno.holdthebutton.app

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button

import com.google.firebase.analytics.FirebaseAnalytics
import com.talleno.holdthebutton.MenuInterface

class RateDialogFragment : DialogFragment() {
    companion object {
        val TAG = RateDialogFragment::class.java.simpleName
    }
    private var _view: View? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        context?.let {
            val builder = AlertDialog.Builder(it)
            // Inflated with a null root because the view has no parent until the dialog attaches
            // it.
            _view = activity?.layoutInflater?.inflate(R.layout.dialog_rate_us, null)
            builder.setView(_view)
            val dialog = builder.create()
            // Clears the window background so only the layout's own background is drawn.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            _view?.findViewById<Button>(R.id.buttonRateLater)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    context?.let {
                        FirebaseAnalytics.getInstance(it).logEvent("rate_later", Bundle())
                    }
                    // Later leaves MainStorage's don't-show flag untouched, so the dialog can be
                    // offered again.
                    dialog.dismiss()
                }
            })
            _view?.findViewById<Button>(R.id.buttonRateYes)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val app = activity
                    if (app is MenuInterface) {
                        app.openAppStoreWithThisGame()
                    }
                    context?.let {
                        FirebaseAnalytics.getInstance(it).logEvent("rate_yes", Bundle())
                    }
                    dialog.dismiss()
                }
            })
            _view?.findViewById<Button>(R.id.buttonRateNo)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // SENDTO with a mailto URI limits the targets to email apps; the subject is
                    // the app name and the body is the hate_message string.
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto","developer@mail.example", null))
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.hate_message))
                    startActivity(Intent.createChooser(intent, getString(R.string.send_email)))

                    MainStorage.setDontShowRateDialog(context)

                    context?.let {
                        FirebaseAnalytics.getInstance(it).logEvent("rate_no", Bundle())
                    }
                    dialog.dismiss()
                }
            })

            // Recorded when the dialog is built, before the user picks any button.
            MainStorage.rateDialogWasShowed(context)
            FirebaseAnalytics.getInstance(it).logEvent("rate_dialog_showed", Bundle())

            return dialog
        }

        return dialog
    }
}
