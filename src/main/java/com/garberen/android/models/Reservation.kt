/*
 * One booking of a space by a user. startHour and endHour are the hours of the day (0 to 23) of
 * the start and end in each calendar's time zone, and the minutes are ignored.
 */
package com.garberen.android.models

import java.util.Calendar

data class Reservation(
    val space: ReservableSpace,
    val userId: String,
    val startsAt: Calendar,
    val endsAt: Calendar
) {
    val startHour: Int?
        get() = startsAt.get(Calendar.HOUR_OF_DAY)

    val endHour: Int?
        get() = endsAt.get(Calendar.HOUR_OF_DAY)
}
