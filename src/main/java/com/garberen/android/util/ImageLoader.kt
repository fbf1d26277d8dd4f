package com.garberen.android.util

import android.widget.ImageView
import com.bumptech.glide.Glide

object ImageLoader {
    /** Loads the URL into the view; a null or empty URL clears it. */
    fun load(imageView: ImageView, url: String?) {
        if (url.isNullOrEmpty()) {
            Glide.with(imageView).clear(imageView)
        } else {
            Glide.with(imageView).load(url).into(imageView)
        }
    }

    fun loadImage(imageView: ImageView, url: String?) = load(imageView, url)
}
