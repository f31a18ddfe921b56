package com.ralnoro.otherShow

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.ralnoro.basis.GV
import com.ralnoro.domain.Video
import com.ralnoro.weshow.study.R

/**
 * OtherFragment's share dialog for one item: shows its intro and saves the video with the app's
 * logo through the activity's storage-permission check.
 */
class CustomFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val id = requireArguments().getInt("id")
        val media = if (requireArguments().getInt("media") == GV.MEDIA_TYPE_VIDEO) Video.Media.video else Video.Media.picture
        val intro = requireArguments().getString("intro") ?: ""
        return AlertDialog.Builder(activity)
                .setTitle(R.string.other_share_title)
                .setMessage(intro)
                .setPositiveButton(R.string.other_share_save_with_logo) { _, _ ->
                    // The page on screen holds the whole item (its uploader names the logo video).
                    val act = activity as OtherActivity
                    val video = act.sliderAdapter.currentFragment?.video?.takeIf { it.id == id } ?: Video(id = id, intro = intro, media = media)
                    act.downloadVideoWithLogoWithPermissionCheck(video)
                }
                .setNegativeButton(R.string.dialog_cancel, null)
                .create()
    }

    companion object {
        fun newInstance(id: Int, media: Int, intro: String): CustomFragment {
            val fragment = CustomFragment()
            val bundle = Bundle()
            bundle.putInt("id", id)
            bundle.putInt("media", media)
            bundle.putString("intro", intro)
            fragment.arguments = bundle
            return fragment
        }
    }
}
