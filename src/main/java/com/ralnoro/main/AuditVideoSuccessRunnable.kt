/*
 * On the UI thread, toggles the video's audit state after a successful reply: hlsDone becomes
 * audited and audited becomes hlsDone, and the audit button icon changes to match.
 */
package com.ralnoro.main

import com.ralnoro.domain.Video
import com.ralnoro.weshow.study.R

class AuditVideoSuccessRunnable(private val callback: AuditVideoCallback): Runnable{
    override fun run() {
        if (callback.fragment.video == null) {
            return
        }
        val video = callback.fragment.video!!
        if (video.status == Video.Status.hlsDone) {
            video.status = Video.Status.audited
            if (callback.fragment.auditButton != null) callback.fragment.auditButton!!.setImageResource(R.drawable.audit_ok)
        } else if (video.status == Video.Status.audited) {
            video.status = Video.Status.hlsDone
            if (callback.fragment.auditButton != null) callback.fragment.auditButton!!.setImageResource(R.drawable.audit_new)
        }
    }
}
