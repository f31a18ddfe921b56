/*
 * Copies the current video's product code to the clipboard, then opens the shop app, falling back
 * to its store page when that package has no launch intent.
 */
package com.ralnoro.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

class BuyViewClickListener(private val runnable: BuyViewRunnable) : View.OnClickListener {
  override fun onClick(v: View?) {
    val clipboard = runnable.fragment.activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The code is copied before anything is launched, so it is already on the clipboard when the
    // other app opens; a null video throws here.
    val clip = ClipData.newPlainText("Label", runnable.fragment.video!!.productCode)
    clipboard.setPrimaryClip(clip)

    var launchIntent = runnable.fragment.activity!!.packageManager.getLaunchIntentForPackage(
      "com.ralnoro.myshop")
    // Shop app not installed: open its store page instead
    if (launchIntent == null) {
      launchIntent = Intent(Intent.ACTION_VIEW)
      launchIntent.data =
          Uri.parse("https://play.google.com/store/apps/details?id=com.ralnoro.myshop")
    }

    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runnable.fragment.activity!!.startActivity(launchIntent)
  }
}
