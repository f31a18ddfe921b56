package com.ralnoro.basis

import android.app.Activity
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment

/**
 * Applies the immersive flags to the given view rather than the window's decor view. Sticky
 * immersive lets the bars reappear briefly on a swipe and then hide again.
 */
fun Activity.getImmersive(mLayout: View) {
    mLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            // Set the content to appear under the system bars so that the
            // content doesn't resize when the system bars hide and show.
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LOW_PROFILE);
}

fun Activity.hideSystemUI(){
    // Set the sticky IMMERSIVE flag.
    // Set the content to appear under the system bars so that the content
    // doesn't resize when the system bars hide and show.
    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
            or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
}




/**
 * Posts the toast to the UI thread, so it can be called from background threads such as network
 * callbacks.
 */
fun Activity.showMessage(message: String) {
    runOnUiThread(object : Runnable {
        override fun run() {
            Toast.makeText(
                this@showMessage
                , message
                ,Toast.LENGTH_LONG
            ).show();
        }
    })
}

/**
 * The fragment must be attached to an activity, because `activity!!` throws otherwise.
 */
fun Fragment.showToast(text:String){
    activity!!.runOnUiThread(object : Runnable {
        override fun run() {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
        }
    })
}

/**
 * Looks up a string resource by name. If there is no such resource, getIdentifier returns 0 and
 * the name itself is returned as the text.
 */
fun Activity.getStringByName(aString: String):String {
    val pkName = this.packageName
    var resId = this.getResources().getIdentifier(aString, "string", pkName)
    if (resId == 0) return aString
    return this.getString(resId)
}
