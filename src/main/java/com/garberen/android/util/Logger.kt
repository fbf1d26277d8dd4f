/*
 * Sends info messages to the Android log under one fixed tag.
 */
package com.garberen.android.util

import android.util.Log

object Logger {
    fun info(message: String) {
        Log.i("Residences", message)
    }
}
