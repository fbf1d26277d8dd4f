package com.garberen.android.util

import android.os.SystemClock
import android.view.View

/** Drops a click that comes within the interval of the last one handled. */
abstract class ThrottledClickListener(private val interval: Long) : View.OnClickListener {
    private var lastClickAt: Long? = null

    final override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        val last = lastClickAt
        if (last != null && now - last < interval) {
            return
        }
        lastClickAt = now
        onThrottledClick(v)
    }

    abstract fun onThrottledClick(v: View)
}
