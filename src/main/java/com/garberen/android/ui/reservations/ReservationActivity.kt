/*
 * Shows a week calendar of one reservable space's reservations and lets the signed-in user book a
 * slot by tapping an empty hour. The space arrives as a serializable intent extra written by
 * createIntent, and onCreate loads its reservations. Only after the reservations arrive is the
 * week view inflated and wired to this activity as its month loader, click listener and date/time
 * formatter. A tap inside opening hours opens a time picker, and validateReservation checks the
 * confirmed range against the loaded list. The booking is then submitted directly, or through a
 * payment sheet when the space is paid and has purchase options.
 */
package com.garberen.android.ui.reservations

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.alamkanak.weekview.WeekView
import com.google.android.material.snackbar.Snackbar
import com.garberen.ascentsouthlakeunion.R
import com.garberen.android.Application
import com.garberen.android.OnboardingHints
import com.garberen.android.api.requests.PurchaseFlow
import com.garberen.android.api.requests.ReservationsLoader
import com.garberen.android.models.PurchaseOption
import com.garberen.android.models.ReservableSpace
import com.garberen.android.models.Reservation
import com.garberen.android.ui.sharedcomponents.PaymentSheetArgs
import com.garberen.android.ui.sharedcomponents.PaymentSheetFragment
import com.garberen.android.ui.views.TimePickerDialogFragment
import com.garberen.android.util.BaseActivity
import com.garberen.android.util.ViewUtils
import kotlinx.android.synthetic.main.activity_reservation.parentLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ReservationActivity : BaseActivity(),
    com.alamkanak.weekview.MonthLoader.MonthChangeListener,
    WeekView.EventClickListener,
    WeekView.EmptyViewClickListener,
    com.alamkanak.weekview.DateTimeInterpreter {

    /**
     * Captured once when the activity is constructed; onMonthChange compares requested months
     * against this moment, not the current time.
     */
    private val today = Calendar.getInstance()
    private lateinit var reservableSpace: ReservableSpace
    /**
     * Empty until the loader callback fills it; onMonthChange draws it and validateReservation
     * checks new bookings against it.
     */
    private var reservations: List<Reservation> = emptyList()

    /**
     * The theme's primary color with its HSV brightness scaled to 75%, so a value of 0.8 becomes
     * 0.6; lazy because the theme is only usable once the activity exists.
     */
    private val darkPrimaryColor by lazy {
        val hsv = FloatArray(3)
        val color = ViewUtils.getThemeColor(this, R.attr.colorPrimary)
        Color.colorToHSV(color, hsv)
        hsv[2] *= 0.75f
        Color.HSVToColor(hsv)
    }

    private val grayBackgroundColor by lazy {
        ContextCompat.getColor(this, R.color.event_gray_background)
    }

    /**
     * Raw resolved value of colorPrimary, used to paint the current user's own events.
     */
    private val primaryColor by lazy {
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
        typedValue.data
    }

    override val screenName: String get() {
        return "Reservable Spaces Calendar"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reservation)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        // A missing extra finishes the activity and returns from onCreate, so the title, loading
        // and later steps never read the uninitialized lateinit field.
        reservableSpace = intent.extras?.getSerializable("extra_reservable_space") as ReservableSpace? ?: run {
            finish()
            return
        }

        title = reservableSpace.name

        // The week view is set up inside the callback so its first onMonthChange already sees the
        // loaded list.
        ReservationsLoader.loadReservations(reservableSpace, parentLayout) {
            reservations = it
            setUpWeekView()
        }

        (supportFragmentManager.findFragmentByTag("FRAG_TAG_RESERVATION_PAYMENT")
                as? PaymentSheetFragment)?.also { fragment ->
            supportFragmentManager.beginTransaction().apply {
                // A payment sheet restored by the fragment manager is removed; the only path that
                // adds one is showPaymentSheet, which also attaches its reservation and purchase
                // callback.
                remove(fragment)
                commit()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Inflates the week view layout straight into parentLayout and looks the view up there, then
     * registers this activity for month loading, empty-slot clicks and label formatting before
     * scrolling to the opening hour.
     */
    private fun setUpWeekView() {
        (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.week_view_layout, parentLayout, true)
        val weekView = parentLayout.findViewById<WeekView>(R.id.week_view)
        weekView.setMonthChangeListener(this)
        weekView.setOnEventClickListener(this)
        weekView.setEmptyViewClickListener(this)
        weekView.setDateTimeInterpreter(this)
        weekView.setXScrollingSpeed(0.7f)
        weekView.goToHour(reservableSpace.openingHour)

        weekView.setTodayHeaderTextColor(darkPrimaryColor)

        // Runs after the calendar is attached so the snackbar appears over it.
        showFirstTimeHelp()
    }

    override fun onEventClick(event: com.alamkanak.weekview.WeekViewEvent, eventRect: RectF) {

    }

    override fun interpretTime(hour: Int): String {
        // Convert 24 hour time to 12 hour time so that noon and midnight show as 12 and not 0
        var newHour = hour % 12
        if (newHour == 0) {
            newHour = 12
        }
        // 13 gives "01:00", while 0 and 12 both give "12:00"; no AM/PM marker is added and %02d
        // pads to two digits.
        return String.format(Locale.US, "%02d:00", newHour)
    }

    override fun interpretDate(date: Calendar): String {
        // Abbreviated weekday followed by unpadded month/day, in US format regardless of device
        // locale.
        val format = SimpleDateFormat("E M/d", Locale.US)
        return format.format(date.time)
    }

    /**
     * Only hours in the half-open range [openingHour, closingHour) proceed; with hours 8 to 20, a
     * tap at 19:xx opens the picker and one at 20:xx shows the closed toast.
     */
    override fun onEmptyViewClicked(time: Calendar) {
        val hour = time.get(Calendar.HOUR_OF_DAY)
        if (hour >= reservableSpace.openingHour && hour < reservableSpace.closingHour) {
            val ft = supportFragmentManager.beginTransaction()
            // Any earlier dialog with the same tag is removed in the same transaction, which goes
            // on the back stack so Back closes the picker.
            val prev = supportFragmentManager.findFragmentByTag("dialog")
            if (prev != null) ft.remove(prev)
            ft.addToBackStack(null)

            // Preselects a one-hour slot starting at the tapped hour, bounded by the space's
            // opening and closing hours.
            val dialog = TimePickerDialogFragment.newInstance(hour, hour + 1, reservableSpace.openingHour, reservableSpace.closingHour)
            dialog.setDialogTitle("Reserve")
            dialog.setOnConfirmListener(View.OnClickListener {
                // Clones keep the tapped day and leave the week view's Calendar untouched; only
                // hour and minute are replaced, and other fields come from the tapped time.
                val startTime = time.clone() as Calendar
                val endTime = time.clone() as Calendar
                startTime.set(Calendar.HOUR_OF_DAY, dialog.startHour)
                startTime.set(Calendar.MINUTE, dialog.startMinute)
                endTime.set(Calendar.HOUR_OF_DAY, dialog.endHour)
                endTime.set(Calendar.MINUTE, dialog.endMinute)
                val userId = Application.getInstance().currentUser.id
                val reservation = Reservation(reservableSpace, userId, startTime, endTime)
                // An invalid range leaves the dialog open so the user can adjust it;
                // validateReservation has already shown the reasons.
                if (validateReservation(reservation)) {
                    dialog.dismiss()
                    requestReservation(reservation)
                }
            })
            dialog.show(ft, "dialog")
        } else
            Toast.makeText(this, "${reservableSpace.name} is closed at this hour.", Toast.LENGTH_LONG).show()
    }

    private fun requestReservation(reservation: Reservation) {
        // Free spaces, and paid ones without purchase options, are submitted at once with no
        // purchase option.
        if (!reservableSpace.isPaid || !reservableSpace.hasPurchaseOptions) {
            submitReservation(reservation)
            return
        }

        showPaymentSheet(reservation)
    }

    private fun showPaymentSheet(reservation: Reservation) {
        // Uses the device's default locale, unlike the US-locale formats elsewhere, giving text
        // such as a full weekday, month abbreviation and day, then "2:00PM - 3:00PM".
        val dateFormat = SimpleDateFormat("EEEE MMM d")
        val timeFormat = SimpleDateFormat("h:mma")
        val description = dateFormat.format(reservation.startsAt.time) + ", " +
                timeFormat.format(reservation.startsAt.time) + " - " +
                timeFormat.format(reservation.endsAt.time)
        val purchaseOptions = reservableSpace.purchaseOptions
        val spaceName = reservableSpace.name
        val paymentDetails = reservableSpace.paymentDetails
        val args = PaymentSheetArgs(purchaseOptions,
            "Reservation Payment",
            R.string.purchase_options_price_display_reservation, spaceName, description,
            null, paymentDetails, R.string.bs_payment_button_reserve)
        val fragment = PaymentSheetFragment.newInstance(args)
        // Choosing an option submits this reservation; the tag lets onCreate and
        // submitReservation's failure handler find the sheet, and the back-stack entry lets Back
        // remove it.
        fragment.setOnPurchaseOptionSelected { purchaseOption ->
            submitReservation(reservation, purchaseOption)
        }
        supportFragmentManager.beginTransaction().apply {
            add(R.id.fragmentContainer, fragment, "FRAG_TAG_RESERVATION_PAYMENT")
            addToBackStack("reservation_payment")
            commit()
        }
    }

    private fun submitReservation(reservation: Reservation, purchaseOption: PurchaseOption? = null) {
        // On failure the error toast prefers localizedDetail over the fallback string, and any
        // payment sheet present is told to reset; free bookings have no sheet, so that lookup
        // finds nothing.
        PurchaseFlow.PurchaseFlowStarter.start(reservation, purchaseOption, { result ->
            Application.showToast(this, R.string.msg_reservation_submitted)
        }, { statusCode, localizedDetail, error, result ->
            ViewUtils.showErrorToast(this, localizedDetail,
                R.string.error_submitting_reservation)
            (supportFragmentManager.findFragmentByTag("FRAG_TAG_RESERVATION_PAYMENT")
                    as? PaymentSheetFragment)?.resetPaymentState()
        })
    }

    /**
     * The week view's month is 1-based and Calendar.MONTH is 0-based, hence month - 1; months
     * before today's month get no events. A reservation is kept when its start year equals year
     * and its end month equals month - 1.
     */
    override fun onMonthChange(year: Int, month: Int): List<com.alamkanak.weekview.WeekViewEvent> {
        if (year < today.get(Calendar.YEAR) ||
            (year == today.get(Calendar.YEAR) && (month - 1) < today.get(Calendar.MONTH))) {
            return ArrayList()
        }
        return reservations
            .filter {
                it.startsAt.get(Calendar.YEAR) == year &&
                        it.endsAt.get(Calendar.MONTH) == month - 1
            }
            .map { reservation ->
                val event = com.alamkanak.weekview.WeekViewEvent(0,
                    "",
                    reservation.startsAt, reservation.endsAt)
                // Times are shown lowercase, e.g. "2:00pm", and inserted into the event title
                // string.
                val dateFormat = SimpleDateFormat("h:mma", Locale.US)
                val startTime = dateFormat.format(reservation.startsAt.time).toLowerCase()
                val endTime = dateFormat.format(reservation.endsAt.time).toLowerCase()

                event.setName(getString(R.string.formatted_reservation_event_title,
                    startTime, endTime))

                // The user's own reservations use the primary color; everyone else's are gray.
                if (reservation.userId == Application.getInstance().currentUser.id)
                    event.setColor(primaryColor)
                else
                    event.setColor(grayBackgroundColor)

                event
            }
    }

    private fun showFirstTimeHelp() {
        // Marked seen before the snackbar shows, so the hint appears once even if it is never
        // dismissed; the empty OK action only dismisses the indefinite snackbar.
        if (OnboardingHints.hasSeen("ReservationActivity")) {
            return
        }
        OnboardingHints.markSeen("ReservationActivity")

        val bar = Snackbar.make(parentLayout, R.string.reservation_first_time_help, Snackbar.LENGTH_INDEFINITE)
        bar.setAction(android.R.string.ok) { }.show()
    }

    /**
     * Runs every check without stopping early, so several toasts can appear, and returns false if
     * any fails. The !! throws if the reservation has no start or end hour. For example, hours 9
     * to 12 give a length of 3, which fails when maxDuration is 2.
     */
    private fun validateReservation(reservation: Reservation): Boolean {
        val start = reservation.startsAt
        val end = reservation.endsAt
        val startHour = reservation.startHour!!
        val endHour = reservation.endHour!!
        var valid = true
        val reservationLength = endHour - startHour
        if (end.timeInMillis < start.timeInMillis) {
            Toast.makeText(this, "end time is before start time", Toast.LENGTH_SHORT).show()
            valid = false
        }
        reservableSpace.maxDuration?.also {
            if (reservationLength > it.toDouble()) {
                Toast.makeText(this, "reservation too long", Toast.LENGTH_SHORT).show()
                valid = false
            }
        }
        val now = Calendar.getInstance()
        // Calendar comparison, so a start even a minute behind the current time is rejected.
        if (now > start) {
            Toast.makeText(this, "start time is in the past", Toast.LENGTH_SHORT).show()
            valid = false
        }
        // Same day is judged by the start's year, month and day fields. Any existing reservation
        // by the same user that day is rejected regardless of time, while another user's
        // reservation only blocks when the times overlap.
        for (s in reservations) {
            val sameYear = s.startsAt.get(Calendar.YEAR) == start.get(Calendar.YEAR)
            val sameMonth = s.startsAt.get(Calendar.MONTH) == start.get(Calendar.MONTH)
            val sameDay = s.startsAt.get(Calendar.DAY_OF_MONTH) == start.get(Calendar.DAY_OF_MONTH)

            //check is occurring on the same day
            if (sameYear && sameMonth && sameDay) {
                //check belongs to same user
                if (s.userId == reservation.userId) {
                    Toast.makeText(
                        this,
                        "you can't create more than one a day",
                        Toast.LENGTH_SHORT
                    ).show()
                    valid = false
                } else {
                    // Allowed only when the new range lies wholly before or wholly after the other
                    // one, so touching ends pass: against 10:00–11:00, 11:00–12:00 is accepted but
                    // 10:30–11:30 is rejected.
                    val otherStart = s.startsAt
                    val otherEnd = s.endsAt
                    //check overlap
                    if (!(start <= otherStart
                                && end <= otherStart
                                || start >= otherEnd && end >= otherEnd)
                    ) {
                        Toast.makeText(
                            this,
                            "you cannot overlap other reservations",
                            Toast.LENGTH_SHORT
                        ).show()
                        valid = false
                    }
                }
            }
        }
        return valid
    }

    companion object {
        /**
         * Stores the space under the same key onCreate reads back with getSerializable.
         */
        fun createIntent(context: Context, reservableSpace: ReservableSpace): Intent {
            val intent = Intent(context, ReservationActivity::class.java)
            intent.putExtra("extra_reservable_space", reservableSpace)
            return intent
        }
    }
}
