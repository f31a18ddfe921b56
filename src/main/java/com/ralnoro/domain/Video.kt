/*
 * Holds one video or picture entry as a Parcelable value object. Every property is nullable and
 * defaults to null, so callers may set any subset. The nested enums type the status, content and
 * media fields.
 */
package com.ralnoro.domain

import android.os.Parcelable
import java.math.BigDecimal
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize builds the parcel code from primary-constructor properties only, so a property
 * declared in the class body would not be carried across.
 */
@Parcelize
class Video constructor(
  var id: Int? = null,
  var user: User? = null,
  var address: String? = null,
  var intro: String? = null,
  var channel: String? = null,
  var cat1: String? = null,
  var cat2: String? = null,
  var counts: Int? = null,
  var date: String? = null,
  var open: Boolean? = null,
  var phone: Boolean? = null,
  var wechat: Boolean? = null,
  var point: Int? = null,
  var bonus: Int? = null,
  var prize:BigDecimal? = null,
  var selected: Boolean? = null,
  var countsOfMessages: Int? = null,
  var countsOfNewMessages: Int? = null,
  var iLike: Boolean? = null,
  var likes: Int? = null,
  var product: Product? = null,
  var status: Status? = null,
  var content: Content? = null,
  var media: Media? = null,
  var numOfPictures: Int? = null,
  var seconds: Int? = null,
  var music: Music? = null,
  var speak: Boolean? = null,
  var scroll: Boolean? = null,
  var productCode: String? = null
): Parcelable{

  enum class Status {
    created, uploaded, mkdirDone, coverDone, hlsDone, audited, deleted, mkdirError, coverError, hlsError
  }
  enum class Content {
    normal, platform, adv
  }
  /**
   * Nothing here ties numOfPictures or seconds to the chosen media value.
   */
  enum class Media {
    video, picture
  }
}
