package com.ralnoro.otherShow

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.ralnoro.basis.AppController
import com.ralnoro.basis.VideoSourceHelper

class OtherSliderAdapter( context: Context, fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    private val TAG = "OtherSliderAdapter"
    private val ac = AppController.getInstance()
    var menu = ""
    var context = context
    var viewModel =  VideoSourceHelper.getInstance( context )
    var currentFragment : OtherFragment? = null

    // This determines the fragment for each page
    override fun getItem(position: Int): Fragment {
        val fragment = OtherFragment.newInstance(position,menu)
        return fragment
    }

    // This determines the number of pages
    override fun getCount(): Int {
        // The page count follows the store for the current menu.
        return ac.videosInStore(menu)
    }


    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        // This cast throws if getItem ever returns another fragment type.
        val fragment = obj as OtherFragment


        // This is called repeatedly. Playback resumes only for a page with a view that is neither
        // hidden nor manually paused. The recorded position is what PrepareSlideCallback compares
        // against.
        if (  !fragment.screenHided && !fragment.manualPausing && fragment.view!=null ){
            ac.otherPosition = position

            currentFragment = fragment
            currentFragment!!.playAllIfAvailable()


        }

    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        super.destroyItem(container, position, obj)
    }

    override fun getItemPosition(obj: Any): Int {
        // POSITION_NONE makes every notifyDataSetChanged recreate all pages, for example after
        // menu changes.
        return POSITION_NONE
    }

}
