@file:JvmName("NewOrEditProductKt")

package com.ralnoro.shop

/**
 * Request codes must stay distinct so onActivityResult can tell them apart.
 */
val PICK_LOCAL_PHOTOS = 3

/**
 * Request code for the storage permission prompt.
 */
val MY_PERMISSIONS_REQUEST_READ_EXTERNAL = 100

val UPLOAD_HOUSE_PHOTOS = 4
