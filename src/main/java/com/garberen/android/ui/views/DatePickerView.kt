/*
 * Text view that shows a date and opens a date picker when tapped. The picked date is stored and
 * shown in the device's default date format.
 */
package com.garberen.android.ui.views

import android.app.DatePickerDialog
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

class DatePickerView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    private var date: Date? = null

    // Kotlin callers need a real setCurrentDate method.
    val currentDate: Date? get() = date

    fun setCurrentDate(value: Date?) {
        date = value
        // A null date clears the text.
        text = value?.let { DateFormat.getDateInstance().format(it) }
    }

    init {
        setOnClickListener {
            val cal = Calendar.getInstance()
            // The dialog opens on the stored date, or on today when none is set.
            date?.let { cal.time = it }
            // clear() zeroes the time fields, so the stored date is local midnight of the chosen
            // day. The month is zero-based, as the dialog reports it.
            DatePickerDialog(context, { _, y, m, d ->
                setCurrentDate(Calendar.getInstance().apply { clear(); set(y, m, d) }.time)
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }
    }
}
