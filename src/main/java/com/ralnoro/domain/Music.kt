/*
 * Parcelable music record whose nullable fields default to null; @Parcelize generates the
 * parceling code from the constructor.
 */
package com.ralnoro.domain

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class Music(
        var id: Int? = null,
        var name: String? = null,
        var author: String? = null,
        var singer: String? = null,
        var album: String? = null,
        var genre: String? = null
): Parcelable
