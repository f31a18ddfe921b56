/*
 * Handles a tap on the buy label: copies the current video's product code to the clipboard, then
 * opens a fixed shop app, or that app's store web page when the app cannot be launched.
 */
package com.ralnoro.otherShow

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

internal class BuyViewClickListener(private val runnable: BuyViewRunnable) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        //add label to the clipboard and boot the app if the app installed or boot the website if not installed
        val clipboard =
            runnable.fragment.activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Label", runnable.fragment.video!!.productCode)
        clipboard.setPrimaryClip(clip)
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, and that null selects the web page fallback below.
        var intent = runnable.fragment.activity!!.packageManager.getLaunchIntentForPackage(
            "com.ralnoro.myshop"
        )
        if (intent == null) {
            intent = Intent(Intent.ACTION_VIEW)
            intent.data =
                Uri.parse("https://play.google.com/store/apps/details?id=com.ralnoro.myshop")
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runnable.fragment.activity!!.startActivity(intent)
    }

}
