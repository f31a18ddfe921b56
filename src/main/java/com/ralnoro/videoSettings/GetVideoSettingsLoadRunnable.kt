/*
 * Fills the settings form on the UI thread from a successful reply.
 */
package com.ralnoro.videoSettings

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout

import com.ralnoro.basis.GV
import com.ralnoro.basis.ReplyData
import com.ralnoro.weshow.study.R

class GetVideoSettingsLoadRunnable(
    private val callback: GetVideoSettingsCallback,
    private val rd: ReplyData?
) : Runnable {
    override fun run() {
        // rd is non-null here: this is posted only on a success status.
        val vs = rd!!.video
        // Later code reads allChannels for the picker, so it must be set before the loop below.
        callback.settings.allChannels = rd.sysvalues!!
        // With no saved video, all text fields start empty.
        callback.settings.findViewById<EditText>(R.id.editIntro).setText(vs?.intro ?: "")
        callback.settings.findViewById<EditText>(R.id.editCat1).setText(vs?.cat1 ?: "")
        callback.settings.findViewById<EditText>(R.id.editCat2).setText(vs?.cat2 ?: "")
        callback.settings.findViewById<EditText>(R.id.editProductCode)
            .setText(vs?.productCode ?: "")
        callback.settings.findViewById<CheckBox>(R.id.checkBoxSpeak).isChecked =
            vs?.speak ?: false
        // A new video with no saved settings defaults to open. A saved video with a null open flag
        // is shown as not open.
        if (vs == null) {
            callback.settings.findViewById<CheckBox>(R.id.checkBoxOpen).isChecked = true
        } else {
            callback.settings.findViewById<CheckBox>(R.id.checkBoxOpen).isChecked =
                vs?.open ?: false
        }
        // Reads back the checkbox just set, so the block's visibility follows the value shown.
        if (callback.settings.findViewById<CheckBox>(R.id.checkBoxOpen).isChecked) {
            callback.settings.findViewById<LinearLayout>(R.id.block_settings).visibility =
                View.VISIBLE
        } else {
            callback.settings.findViewById<LinearLayout>(R.id.block_settings).visibility =
                View.GONE
        }
        // The channel picker is filled only for this app code.
        if (GV.appCode == "1001") {
            var i = 0
            var selected_idx = -1
            val lst = ArrayList<String>()

            for (vl in callback.settings.allChannels) {
                lst.add(vl.name!!)

                // the first "fun" channel is the default unless one was already chosen
                if (vl.value!!.contains("fun") && selected_idx == -1) {
                    selected_idx = i
                }
                // An exact match with the saved channel overrides the "fun" default. Example:
                // values ["news", "fun1", "sport"] with "sport" saved; index 1 is chosen first,
                // then index 2 replaces it.
                if (vl.value == vs?.channel) {
                    // This equals i, because one name is added on each pass.
                    selected_idx = lst.size - 1
                }
                i++
            }
            callback.settings.wheelPicker.setData(lst)
            // When there is no "fun" channel and no match, -1 is clamped to the first item.
            callback.settings.wheelPicker.setSelectedItemPosition(maxOf(selected_idx, 0))
            callback.settings.wheelPicker.setVisibleItemCount(3)
            callback.settings.wheelPicker.setSelectedItemTextColor(callback.settings.resources.getColor(R.color.font_black))
            callback.settings.wheelPicker.setItemTextColor(callback.settings.resources.getColor(R.color.colorGrey))
            callback.settings.wheelPicker.setItemTextSize(35)
        }
    }
}
