/*
 * Shows a bottom sheet with three actions (pick a local video, pick photos for a slide, or
 * record), each handing off to a method inherited from BottomSheetBasis. It dismisses itself when
 * certain activity results come back. At inflation, the pick-video label is rewritten to show the
 * current user's seconds limit.
 */
package com.ralnoro.main

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralnoro.weshow.study.R

class BottomSheetPlayVideo: BottomSheetBasis() {
    private val TAG = "JobShowBottomSheet"


    /**
     * The theme argument comes from getTheme below, so the dialog is built with
     * BottomSheetDialogTheme.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // setup listeners
        val view = inflater.inflate(R.layout.play_video_actions, container, false)
        val cUser = this.ac.currentUser
        // Falls back to "60" when there is no current user or the user has no seconds value.
        val  second = cUser?.seconds?.toString() ?: "60"
        var pickLocalButton = view.findViewById<Button>(R.id.btnPickLocal)
        val defaultText = pickLocalButton.text.toString()
        // Every literal "90" in the layout's label is swapped case-sensitively, so with seconds =
        // 120 a "90" becomes "120"; a label without "90" is left unchanged.
        val newText = defaultText.replace("90", second, false)
        pickLocalButton.text = newText
        pickLocalButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                pickLocalVideoWithPermissionCheck()
            }
        })
        view.findViewById<Button>(R.id.btnSlide).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                pickLocalPhotoWithPermissionCheck()
            }
        })
        view.findViewById<Button>(R.id.btnRecord).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                recordVideoAndSettings()
            }
        })




        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // close the sheet once a settings or cloud pick returns, or any pick is cancelled
        if (requestCode == VIDEO_SETTINGS
            || requestCode == PICK_CLOUD_VIDEO
            || resultCode == Activity.RESULT_CANCELED
        ) {
            // A successful result for any other request code leaves the sheet open.
            dismiss()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        Log.i(TAG, "onCancel bottomsheet")
    }
}
