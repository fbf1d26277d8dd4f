/*
 * Dialog with four number pickers for a start and end time in half-hour steps within a space's
 * opening hours. newInstance puts the initial hours and the opening range in arguments, and
 * onCreateView sets up the pickers from them. The host reads the chosen values through the
 * getters, for example from its confirm listener. Title and listener are plain fields, so they
 * must be set before the view is created and are lost on recreation.
 */
package com.garberen.android.ui.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.garberen.ascentsouthlakeunion.R

class TimePickerDialogFragment : DialogFragment() {

    private var title = ""
    private var onConfirm: View.OnClickListener? = null
    // Start hour, start minute, end hour, end minute; minute pickers hold 0 or 1 (:00 or :30).
    private lateinit var pickers: List<NumberPicker>

    /**
     * Valid only after onCreateView; before then pickers is uninitialized and every getter throws.
     */
    val startHour get() = pickers[0].value
    /**
     * Picker value 1 gives minute 30, and value 0 gives minute 0.
     */
    val startMinute get() = pickers[1].value * 30
    val endHour get() = pickers[2].value
    val endMinute get() = pickers[3].value * 30

    fun setDialogTitle(title: String) {
        this.title = title
    }

    fun setOnConfirmListener(listener: View.OnClickListener) {
        onConfirm = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_time_picker, container, false)
        val args = requireArguments()
        view.findViewById<TextView>(R.id.timePickerTitle).text = title
        pickers = listOf(R.id.startHourPicker, R.id.startMinutePicker, R.id.endHourPicker, R.id.endMinutePicker)
            .map { view.findViewById<NumberPicker>(it) }
        pickers.forEachIndexed { i, picker ->
            if (i % 2 == 0) {
                picker.minValue = args.getDouble("opening").toInt()
                // Opening is truncated and closing rounded up, so a range of 7.5 to 20.25 allows
                // hours 7 through 21.
                picker.maxValue = Math.ceil(args.getDouble("closing")).toInt()
            } else {
                picker.maxValue = 1
                // minValue keeps its default of 0, so the two values match the two labels.
                picker.displayedValues = arrayOf("00", "30")
            }
        }
        // Set after the range, since NumberPicker adjusts a value outside its current range. The
        // minute pickers stay at 0, so both times start on the hour.
        pickers[0].value = args.getInt("start")
        pickers[2].value = args.getInt("end")
        view.findViewById<View>(R.id.confirmButton).setOnClickListener(onConfirm)
        return view
    }

    companion object {
        fun newInstance(startHour: Int, endHour: Int, openingHour: Double, closingHour: Double) =
            TimePickerDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt("start", startHour)
                    putInt("end", endHour)
                    putDouble("opening", openingHour)
                    putDouble("closing", closingHour)
                }
            }
    }
}
