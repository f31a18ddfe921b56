/*
 * Holds one bonus record that can be parcelled between Android components, and turns its raw
 * business string into a display label through myBusiness.
 */
package com.ralnoro.domain

import android.os.Parcelable
import java.math.BigDecimal
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the parcel code from the five constructor properties only, so myBusiness is
 * not stored and is recomputed from business on each read.
 */
@Parcelize
class Bonus(
    var id: Int? = null,
    var value: BigDecimal? = null,
    var business: String? = null,
    var note: String? = null,
    var date: String? = null
) : Parcelable {

    /**
     * myBusiness matches raw strings, not these constants: it also labels watch_vid and
     * first_upld, which have no constant here, and returns an empty string for login_day,
     * commt_good, behave_bad, fake_user, transf_in and null.
     */
    enum class Business {
        login_day,
        invite_usr,
        video_good,
        commt_good,
        video_like,
        commt_like,
        behave_bad,
        fake_user,
        transf_out,
        transf_in
    }

    // Display label for the business code
    val myBusiness: String
        get() = when (business) {
            "transf_out" -> "学分提交"
            "video_good" -> "认真作业"
            "video_like" -> "同学点赞"
            "watch_vid" -> "认真学习"
            "first_upld" -> "首次作业"
            "invite_usr" -> "助人为乐"
            "commt_like" -> "积极参与"
            else -> ""
        }
}
