/*
 * On true, marks slideReady and, only if this fragment is the current pager position, shows the
 * play button on the UI thread.
 */
package com.ralnoro.main

internal class PlayFragmentPrepareSlideCallback(
        internal val fragment: PlayFragment):  (Boolean) -> Unit  {

    override fun invoke(ready: Boolean) {
        if (ready) {
            fragment.slideReady = true
            if(fragment.ac.getMyPosition() == fragment.myposition) {
                fragment.activity?.runOnUiThread(PlayFragmentPrepareSlideRunnable(this))
            }
        }
    }
}
