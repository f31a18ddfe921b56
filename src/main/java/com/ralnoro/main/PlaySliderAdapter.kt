/*
 * Pager adapter creating one PlayFragment per position for the current menu, with a page count
 * from that menu's store. When a page becomes primary it records the position in AppController and
 * starts its playback, unless the screen is hidden, the user paused manually, or the fragment has
 * no view yet. POSITION_NONE makes every data change rebuild all pages.
 */
package com.ralnoro.main

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.ralnoro.basis.AppController
import com.ralnoro.basis.VideoSourceHelper

class PlaySliderAdapter(context: Context, fm: FragmentManager): FragmentStatePagerAdapter(fm){

    private val TAG = "PlaySliderAdapter"

    private val ac = AppController.getInstance()

    /**
     * Last page whose playback this adapter started.
     */
    var currentFragment : PlayFragment? = null
    var context: Context = context
    var viewModel: VideoSourceHelper = VideoSourceHelper.getInstance(context)

    override fun getItem(position: Int): Fragment {
        return PlayFragment.newInstance(position, ac.currentMenu)
}

    override fun getCount(): Int {
        // Only "Browse", "Message" and "Audit" have pages; any other menu gives 0.
        if(ac.currentMenu == "Browse") {
            return ac.videosInStore(ac.currentMenu)
        }
        else if(ac.currentMenu == "Message") {
            return ac.videosInStore(ac.currentMenu)
        }
        else if(ac.currentMenu == "Audit") {
            return ac.videosInStore(ac.currentMenu)
        }
        return 0
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)

        var playFragment = obj as PlayFragment
        // 屏幕隐藏时的切换, 不应该启动下一个页面的视频播放
        if (! playFragment.screenHided) {

            // A manual pause stays in effect: no restart, and position and currentFragment keep
            // their old values.
            if (playFragment.manualPausing) {
                return
            }

            if (playFragment.view == null) {
                return
            }

            // Set before playback so callbacks comparing ac.getMyPosition() with their fragment's
            // position treat this page as current.
            ac.setMyPosition(position)

            currentFragment = playFragment
            playFragment.playAllIfAvailable()
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        super.destroyItem(container, position, obj)
    }

    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }
}
