/*
 * Fills the media picker's thumbnail cells through Picasso's shared instance.
 */
package com.ralnoro.basis

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.zhihu.matisse.engine.ImageEngine

/**
 * Matisse's image engine on Picasso 2.71828 (Picasso.get()), for the picker's thumbnails.
 */
class MyPicassoEngine : ImageEngine {

    /**
     * Each thumbnail is resized to a resize x resize square and center-cropped so that any aspect
     * ratio fills the cell, with the placeholder shown until the image arrives.
     */
    override fun loadThumbnail(context: Context, resize: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {
        Picasso.get().load(uri).placeholder(placeholder)
            .resize(resize, resize)
            .centerCrop()
            .into(imageView)
    }
}
