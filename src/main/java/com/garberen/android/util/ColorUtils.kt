package com.garberen.android.util

import android.graphics.Color

object ColorUtils {
    /** Black on light colors, white on dark ones, by perceived brightness. */
    fun contrastColor(color: Int): Int {
        val brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)
        return if (brightness > 150) Color.BLACK else Color.WHITE
    }
}
