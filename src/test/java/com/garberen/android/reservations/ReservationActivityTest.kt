/*
 * Runs the reservation screen against the test server, signed in as u1 unless a test switches
 * users. A test opens a space and taps an empty week-view slot by calling the handler directly. It
 * then fills the time picker dialog and reads the toast that results. Month events are read
 * through onMonthChange. Refusals come back as toasts, so their wording is asserted word for word.
 */
package com.garberen.android.reservations

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.NumberPicker
import android.widget.RadioGroup
import android.widget.TextView
import com.alamkanak.weekview.WeekView
import com.garberen.android.Application
import com.garberen.android.TestServer
import com.garberen.android.api.ApiClient
import com.garberen.android.api.requests.PurchaseFlow
import com.garberen.android.data.model.User
import com.garberen.android.models.PurchaseOption
import com.garberen.android.models.ReservableSpace
import com.garberen.android.models.Reservation
import com.garberen.android.settle
import com.garberen.android.ui.reservations.ReservationActivity
import com.garberen.ascentsouthlakeunion.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.Calendar.*

@RunWith(RobolectricTestRunner::class)
class ReservationActivityTest {
    @get:Rule
    val server = TestServer()
    private val app get() = Application.getInstance()
    // A space open from hour 8 to hour 22 with no purchase options.
    private val s1 = ReservableSpace("s1", "Rooftop Lounge", 8.0, 22.0, 3, false, listOf(), null)
    private lateinit var a: ReservationActivity

    @Before
    fun signIn() = user("u1")

    // Only the id matters here; the other fields are blank.
    private fun user(id: String) { app.currentUser = User(id, "", "", "", null) }
    private fun open(s: ReservableSpace) {
        // createIntent carries the space, and settle() lets its reservations load from the server.
        a = Robolectric.buildActivity(ReservationActivity::class.java, ReservationActivity.createIntent(app, s)).setup().get()
        settle()
    }
    // d days from today at hour h. The minutes keep the current clock value.
    private fun day(d: Int, h: Int) = getInstance().apply { add(DATE, d); set(HOUR_OF_DAY, h) }
    private fun tap(c: Calendar) {
        // Idling the main looper runs what the handler posts, such as the picker dialog.
        a.onEmptyViewClicked(c)
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    // Sets start hour, start half-hour, end hour, end half-hour on the open picker and confirms.
    private fun pick(vararg x: Int): String? {
        // The picker is the fragment tagged "dialog". A minute picker value of 1 means :30, so 10
        // and 1 give 10:30am below.
        val v = a.supportFragmentManager.findFragmentByTag("dialog")!!.requireView()
        listOf(R.id.startHourPicker, R.id.startMinutePicker, R.id.endHourPicker, R.id.endMinutePicker)
            .forEachIndexed { i, id -> v.findViewById<NumberPicker>(id).value = x[i] }
        v.findViewById<View>(R.id.confirmButton).performClick()
        settle()
        // Returns the latest toast text, or null if none has been shown.
        return toast()
    }
    // The month is 1-based; callers add 1 to Calendar.MONTH.
    private fun titles(y: Int, m: Int) = a.onMonthChange(y, m).map { it.name }

    @Test
    fun showsReservationsAndHintOnce() {
        open(s1)
        assertNotNull(a.findViewById<WeekView>(R.id.week_view))
        // The server holds one reservation in that month, from 6 to 8pm. It is drawn gray for u1
        // and in the primary color for u4.
        val e = a.onMonthChange(2030, 6).single()
        assertEquals("6:00pm – 8:00pm", e.name)
        assertEquals(a.getColor(R.color.event_gray_background), e.color)
        user("u4")
        assertEquals(a.getColor(R.color.colorPrimary), a.onMonthChange(2030, 6)[0].color)
        // The hint snackbar shows on the first open only; the second open in this test has none.
        assertEquals("Tap an open hour to reserve it", a.findViewById<TextView>(R.id.snackbar_text).text)
        open(s1)
        assertNull(a.findViewById(R.id.snackbar_text))
        // An intent with no space makes the activity finish at once.
        assertTrue(Robolectric.buildActivity(ReservationActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun reservesOpenHour() {
        open(s1)
        tap(day(1, 10))
        // 10:30 to 13:00, two and a half hours, is accepted and is listed after reopening.
        assertEquals("Reservation submitted", pick(10, 1, 13, 0))
        open(s1)
        val c = day(1, 10)
        assertTrue("10:30am – 1:00pm" in titles(c.get(YEAR), c.get(MONTH) + 1))
        // Hour 22 is the closing hour, so the tap is refused with a toast and no dialog.
        tap(day(1, 22))
        assertEquals("Rooftop Lounge is closed at this hour.", toast())
    }

    @Test
    fun refusesInvalidTimes() {
        open(s1)
        tap(day(-1, 10))
        assertEquals("start time is in the past", pick(10, 0, 11, 0))
        tap(day(1, 10))
        // Four hours is refused as too long, and reversed times on the same day are refused next.
        assertEquals("reservation too long", pick(10, 0, 14, 0))
        assertEquals("end time is before start time", pick(12, 0, 10, 0))
        val june = getInstance().apply { set(2030, JUNE, 15, 17, 0) }
        tap(june)
        // Both requests overlap the existing 6 to 8pm booking. 8 to 9pm starts just as that one
        // ends and is accepted.
        assertEquals("you cannot overlap other reservations", pick(17, 0, 19, 0))
        assertEquals("you cannot overlap other reservations", pick(18, 0, 18, 1))
        assertEquals("Reservation submitted", pick(20, 0, 21, 0))
        user("u4")
        tap(june)
        // u4 is refused for this day whatever the time.
        assertEquals("you can't create more than one a day", pick(10, 0, 11, 0))
    }

    // An option the server no longer has is refused; the sheet comes back for another choice.
    @Test
    fun paysWithChosenOption() {
        // A paid space: confirming the times opens a payment sheet instead of showing a toast.
        open(ReservableSpace("s2", "Party Room", 9.0, 21.0, 4, true,
            listOf(PurchaseOption("o1", "Half day", "$50.00"), PurchaseOption("o2", "Full day", "$90.00"),
                PurchaseOption("o9", "Old", "$1")), "Charged to your unit account"))
        tap(day(1, 10))
        assertNull(pick(10, 0, 12, 0))
        val v = a.supportFragmentManager.findFragmentByTag("FRAG_TAG_RESERVATION_PAYMENT")!!.requireView()
        val b = v.findViewById<Button>(R.id.paymentButton)
        val g = v.findViewById<RadioGroup>(R.id.purchaseOptions)
        // The radio button with id 3 is refused. The pay button is disabled while the request runs
        // and enabled again afterwards.
        g.check(3)
        b.performClick()
        assertFalse(b.isEnabled)
        settle()
        assertEquals("Please choose a purchase option.", toast())
        assertTrue(b.isEnabled)
        g.check(2)
        b.performClick()
        settle()
        assertEquals("Reservation submitted", toast())
    }

    // Past months are empty; an event's year comes from its start, its month from its end.
    @Test
    fun monthFilter() {
        val past = listOf(day(0, 10).apply { add(MONTH, -1) }, day(0, 10).apply { add(YEAR, -1) })
        val t = ApiClient::parseTime
        // Each past reservation starts and ends at the same moment. The third runs from the last
        // night of one year into the next. PurchaseFlow creates them all on the server.
        for ((s, e) in past.map { it to it } + (t("2030-12-31T23:00") to t("2031-01-01T01:00")))
            PurchaseFlow.PurchaseFlowStarter.start(Reservation(s1, "u1", s, e), null, {}, { _, _, _, _ -> })
        settle()
        open(s1)
        for (c in past) assertEquals(listOf<String>(), titles(c.get(YEAR), c.get(MONTH) + 1))
        // The year-crossing event is listed under month 1 of its start year and not under month 1
        // of its end year.
        assertEquals(listOf("11:00pm – 1:00am"), titles(2030, 1))
        assertEquals(listOf<String>(), titles(2031, 1))
    }
}
