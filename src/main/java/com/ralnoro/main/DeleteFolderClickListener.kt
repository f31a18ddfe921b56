/*
 * On a dialog click, builds a folder path from the GV paths and the current video's id, and hands
 * it over for deletion.
 */
package com.ralnoro.main

import android.content.DialogInterface
import com.ralnoro.basis.GV

class DeleteFolderClickListener(val listener: DeleteClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val folder = GV.app_path + GV.videos_path + "/playlist" + listener.fragment.video?.id + '/'
        listener.fragment.deleteFolderFromAliyunOss(folder)
    }
}
