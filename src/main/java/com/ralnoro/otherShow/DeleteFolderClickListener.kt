package com.ralnoro.otherShow

import android.content.DialogInterface
import com.ralnoro.basis.GV

class DeleteFolderClickListener(val owner: DeleteClickListener): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The path ends in "/playlist" + id + "/", so id 42 gives ".../playlist42/".
        // The listing counts in delcount until it has listed (see DeleteFolderTask), and it
        // waits for the network, so it runs off the main thread.
        synchronized(owner.fragment) { owner.fragment.delcount += 1 }
        Thread { owner.fragment.deleteFolderFromAliyunOss(GV.app_path+ GV.videos_path+"/playlist"+owner.fragment.video?.id+"/") }.start()
    }

}
