@file:JvmName("BottomSheetBasisKt")

package com.ralnoro.main

val MY_PERMISSIONS_REQUEST_READ_EXTERNAL = 100

/**
 * Request codes for onActivityResult; each must stay distinct.
 */
val PICK_LOCAL_VIDEO = 1
val PICK_CLOUD_VIDEO = 2
val PICK_LOCAL_PHOTOS = 3
val PICK_MUSIC = 4
val VIDEO_RECORD_AND_PREVIEW = 5
val SLIDE_PREVIEW = 6
val VIDEO_SETTINGS = 7
