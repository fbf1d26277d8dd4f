/*
 * Remembers per key whether a hint has been shown, in the "onboarding_hints" preferences. A key
 * never marked reads as not seen, and markSeen cannot be undone here.
 */
package com.garberen.android

import android.content.Context

object OnboardingHints {
    private val preferences
        get() = Application.getInstance().getSharedPreferences("onboarding_hints", Context.MODE_PRIVATE)

    fun hasSeen(key: String) = preferences.getBoolean(key, false)

    fun markSeen(key: String) = preferences.edit().putBoolean(key, true).apply()
}
