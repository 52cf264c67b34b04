/*
 * Builds the end-of-game dialog from a custom layout on a transparent window. It shows the last
 * game time passed in the arguments, and also the best time when the host activity implements
 * MenuInterface. In an instant app the share button is swapped for an install button that opens
 * the install prompt. Otherwise the share button hands the dialog's view to the host's
 * ActivityInterface to capture. Create it through getInstance so the last time is in the
 * arguments. Try Again dismisses quietly, while a cancel calls the host's mayToShowRateDialog.
 */
package com.talleno.holdthebutton

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.instantapps.InstantApps

class ShareDialogFragment : DialogFragment() {
    /**
     * Holds the inflated layout so click listeners created later can still reach it. It stays null
     * when no activity was attached, because the inflater is then null.
     */
    private var _view : View? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context ?: return dialog
        val builder = AlertDialog.Builder(context)
        val inflater = activity?.layoutInflater
        _view = inflater?.inflate(R.layout.share_dialog_fragment, null)
        builder.setView(_view)
        val dialog = builder.create()
        // With a transparent window background, only the layout's own background is drawn instead
        // of the default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if(InstantApps.isInstantApp(context)){
            _view?.findViewById<Button>(R.id.buttonInstall)?.visibility = View.VISIBLE
            _view?.findViewById<Button>(R.id.buttonGameOverShare)?.visibility = View.GONE
            _view?.findViewById<Button>(R.id.buttonInstall)?.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    val installIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.instatntapp_url)))
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                    val extras = Bundle()
                    extras.putString("KEY", "DATA")
                    installIntent.putExtras(extras)
                    // The intent is handed to the install prompt along with request code 0 and the
                    // referrer string; nothing runs unless an activity is attached.
                    activity?.let { InstantApps.showInstallPrompt(it, installIntent,0 , "InstantApp" ) }
                }

            })
        }else{
            _view?.findViewById<Button>(R.id.buttonInstall)?.visibility = View.GONE
            _view?.findViewById<Button>(R.id.buttonGameOverShare)?.visibility = View.VISIBLE
            _view?.findViewById<Button>(R.id.buttonGameOverShare)?.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    val activity = activity
                    if(activity is ActivityInterface){
                        _view?.let { view ->
                            view.findViewById<TextView>(R.id.textGameOver).text = getString(R.string.app_name)
                            activity.shareScreenshot(view)
                        }
                    }
                }

            })
        }
        _view?.findViewById<Button>(R.id.buttonGameOverTryAgain)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // dismiss() does not call onCancel below, so Try Again never leads to the rate
                // dialog.
                dialog.dismiss()
            }

        })

        // A missing argument falls back to 0, which formats as "0.00 sec".
        val lastTime = arguments?.getLong(ID_LAST_GAME, 0) ?: 0
        _view?.findViewById<TextView>(R.id.textShareLastTime)?.text = TimeFormatHelper.formatMenuTime(lastTime)
        activity?.let {
            if (it is MenuInterface) {
                _view?.findViewById<TextView>(R.id.textShareBestTime)?.text = TimeFormatHelper.formatMenuTime(it.bestTime)
            } else{
                // Without MenuInterface there is no best time, so both the value and its title are
                // hidden and only the last time remains.
                _view?.findViewById<TextView>(R.id.textShareBestTime)?.visibility = View.GONE
                _view?.findViewById<TextView>(R.id.textShareBestTimeTitle)?.visibility = View.GONE
            }
        }
        return dialog
    }

    // Only a cancel, such as Back or a touch outside, may lead to the rate dialog. DialogFragment
    // owns the dialog's cancel listener and hands the cancel on here.
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        val activity = activity
        if(activity != null && activity is MenuInterface){
            activity.mayToShowRateDialog()
        }
    }

    companion object {
        private const val ID_LAST_GAME = "LastGame"
        val TAG = ShareDialogFragment::class.java.simpleName
        /**
         * The time is stored in the arguments bundle, so it survives the fragment being recreated
         * by the framework.
         */
        fun getInstance(lastGameTime : Long) : ShareDialogFragment {
            val fragment = ShareDialogFragment()
            val args = Bundle()
            args.putLong(ID_LAST_GAME, lastGameTime)
            fragment.arguments = args
            return fragment
        }
    }
}
