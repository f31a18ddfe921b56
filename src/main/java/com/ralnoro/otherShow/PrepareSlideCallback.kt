/*
 * Marks the fragment's slide ready and swaps the progress bar for the play button when its page is
 * the recorded current position.
 */
package com.ralnoro.otherShow

internal class PrepareSlideCallback( val fragment: OtherFragment) : (Boolean) -> Unit {

    override fun invoke(isReady: Boolean) {
        if (isReady) {


            fragment.slideReady = true;

            if ( fragment.ac.otherPosition == fragment.myposition)
                fragment.activity?.runOnUiThread(PrepareSlideRunnable(this))

        }
    }

}
