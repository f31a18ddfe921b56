/*
 * Holds one user's account, contact, delivery, points, balance and study-progress fields in a
 * mutable model that can be passed between Android components as a Parcelable.
 */
package com.ralnoro.domain

import android.os.Parcelable
import java.math.BigDecimal
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize builds the Parcelable code from the constructor properties. Every field is nullable,
 * and only truename, sid and sex may be left out. As a plain class rather than a data class, two
 * instances compare equal only when they are the same object.
 */
@Parcelize
class User(
    var id: Int?,
    var username: String?,
    var mobile: String?,
    var phone: String?,
    var wechat: String?,
    var truename: String? = null,
    var sid: String? = null,
    var sex : String? = null,
    var city: String?,
    var location: String?,
    var address: String?,
    var channel: String?,
    var cat1: String?,
    var role : String?,

    var points: Int?,
    var pointsForInvite: Int?,
    var seconds: Int?,

    var invitecode: String?,
    var headPhoto: Boolean?,
    var balance: BigDecimal?,
    var iFollow: Boolean?,
    var followers : Int?,
    var rights : String?,
    var deliverTruename : String?,
    var deliverMobile : String?,
    var deliverAddress : String?,
    var bonusToday: Int?,
    var bonusDate: String?,
    var studyBook: String?,
    var studyPage: String?


) : Parcelable
{

}
