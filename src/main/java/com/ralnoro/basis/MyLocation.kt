/*
 * Carries four nullable location strings, each defaulting to null, passable between components as
 * a Parcelable.
 */
package com.ralnoro.basis

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class MyLocation (var countryCode:String?=null
                  ,var country:String?=null
                  ,var city:String?=null
                  ,var address:String?=null):Parcelable
