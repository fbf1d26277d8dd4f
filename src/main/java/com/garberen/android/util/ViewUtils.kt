/*
 * Static helpers for views and activities that keep no state. They show and hide the soft keyboard
 * through the input method service, read trimmed text, resolve a theme attribute to its value, and
 * show short or long toasts. Each call works on the context of the view or activity it is given.
 */
package com.garberen.android.util

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.StringRes

object ViewUtils {
    private fun inputMethodManager(view: View) =
        view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    fun hideKeyboard(view: View) {
        inputMethodManager(view).hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: View) {
        // The input method opens for the focused view, so focus is requested first.
        view.requestFocus()
        inputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun getText(editText: EditText): String = editText.text.toString().trim()

    fun getThemeColor(context: Context, @AttrRes attr: Int): Int {
        val typedValue = TypedValue()
        // With true, the attribute is followed through references. If the theme lacks the
        // attribute, data keeps its default.
        context.theme.resolveAttribute(attr, typedValue, true)
        return typedValue.data
    }

    fun showMessage(activity: Activity, message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /** Shows the server's detail, or the fallback string when there is none. */
    fun showErrorToast(context: Context, detail: String?, @StringRes fallbackRes: Int) {
        Toast.makeText(context, detail ?: context.getString(fallbackRes), Toast.LENGTH_LONG).show()
    }
}
