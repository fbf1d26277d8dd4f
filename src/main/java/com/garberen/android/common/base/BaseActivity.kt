/*
 * Base screen that sets the title, applies an optional color override and shows a message passed
 * in the launching intent. The override is read from the "theme" preferences through ThemeManager
 * in onPostCreate, which runs after subclasses have built their views in onCreate, so the app bar
 * views exist by then. Subclasses supply title and the snackbar container.
 */
package com.garberen.android.common.base

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.garberen.ascentsouthlakeunion.R
import com.google.android.material.snackbar.Snackbar

abstract class BaseActivity : com.garberen.android.util.BaseActivity() {
    abstract val title: String

    /** The view that the snackbar message of the intent is shown on. */
    abstract fun getSnackbarContainer(): ViewGroup

    /**
     * Lazy, so the preferences are opened on first use, after the activity has a context.
     */
    val themeManager by lazy { ThemeManager(this) }

    val appBarElevation: Float
        get() = resources.getDimension(R.dimen.app_bar_elevation)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(title)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val overrideColor = themeManager.overrideColor
        if (overrideColor.isNotEmpty()) {
            // parseColor throws IllegalArgumentException on text that isn't a color. A value such
            // as "#336699" is applied to the action bar, the nav-drawer bar and the status bar.
            val color = Color.parseColor(overrideColor)
            supportActionBar?.setBackgroundDrawable(ColorDrawable(color))
            // Screens without a nav-drawer app bar get null from findViewById, and the call is
            // skipped.
            findViewById<View>(R.id.navDrawerAppBarLayout)?.setBackgroundColor(color)
            window.statusBarColor = color
        }
        // The message shows every time the activity is created with this intent, which includes
        // recreation after a rotation.
        intent.getStringExtra("md.extras.snackbar_message")?.let {
            Snackbar.make(getSnackbarContainer(), it, Snackbar.LENGTH_LONG).show()
        }
    }
}

/** The override color, kept as "#RRGGBB"; empty when there is none. */
class ThemeManager(context: Context) {
    private val preferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE)

    /**
     * The getter falls back to "", so the !! can't fail, and setting "" turns the override off.
     */
    var overrideColor: String
        get() = preferences.getString("override_color", "")!!
        set(value) = preferences.edit().putString("override_color", value).apply()
}
