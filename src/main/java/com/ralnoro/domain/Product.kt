/*
 * Parcelable product record with description text, a market price plus priceOne to priceThree,
 * three clause strings, and sale and photo counts; every constructor parameter defaults to null.
 */
package com.ralnoro.domain

import android.os.Parcelable
import java.math.BigDecimal
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize serializes only these primary-constructor properties, so a property added to the class
 * body would not survive parceling.
 */
@Parcelize
class Product (
        var id: Int? = null,
        var name: String? = null,
        var intro: String? = null,
        var brand: String? = null,
        var size: String? = null,
        var service: String? = null,
        var deliver: String? = null,
        var buySlogan: String? = null,
        var priceMarket: BigDecimal? = null,
        var priceOne: BigDecimal? = null,
        var priceTwo: BigDecimal? = null,
        var priceThree: BigDecimal? = null,
        var clauseOne: String? = null,
        var clauseTwo: String? = null,
        var clauseThree: String? = null,
        var date: String? = null,
        var online: Boolean? = null,
        var numOfSolds: Int? = null,
        var numOfPhotos: Int? = null
        ): Parcelable
