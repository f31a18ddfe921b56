/*
 * Parcelable per-country settings: names and codes, currency sign, rounding and exchange rate,
 * plus weight and volume rates and day counts for air, sea, front-store and delivery shipping.
 */
package com.ralnoro.domain

import android.os.Parcelable
import java.math.BigDecimal
import kotlinx.android.parcel.Parcelize

/**
 * Every property is nullable and defaults to null, so a caller must handle a missing rate or day
 * count before it uses one in a calculation.
 */
@Parcelize
class Country(
    var id: Int? = null,

    var countryName: String? = null,
    var countryCodeBaidu: String? = null,
    var countryCodeIso: String? = null,
    var countryCodePhone: String? = null,
    var currencySign :String? =null,
    //小数点保留位数
    var currencyRound :BigDecimal? =null,
    var exchangeRate :BigDecimal? = null,
    //运费标准
    var airWeight :BigDecimal? = null,
    var airVolume :BigDecimal? = null,
    var seaWeight :BigDecimal? = null,
    var seaVolume :BigDecimal? = null,
    var frontStoreWeight :BigDecimal? = null,
    var frontStoreVolume :BigDecimal? = null,
    var deliverWeight :BigDecimal? = null,
    var deliverVolume :BigDecimal? = null,
    var airDays :Int? = null,
    var seaDays :Int? = null,

    var frontStoreDays :Int? =null,
    var deliverDays :Int? =null,

    var hotKeys :String? =null
) : Parcelable
