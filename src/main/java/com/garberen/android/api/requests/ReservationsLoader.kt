/*
 * Fetches the reservations of one space and builds Reservation objects that all point back to the
 * space passed in. Their start and end times are read with ApiClient's wire format.
 */
package com.garberen.android.api.requests

import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.garberen.ascentsouthlakeunion.R
import com.garberen.android.api.ApiClient
import com.garberen.android.api.mapObjects
import com.garberen.android.models.ReservableSpace
import com.garberen.android.models.Reservation

object ReservationsLoader {
    /** On failure shows the network error on [view] and does not call back. */
    fun loadReservations(space: ReservableSpace, view: View, onLoaded: (List<Reservation>) -> Unit) =
        ApiClient.call("GET", "/api/spaces/${space.id}/reservations", null, { json ->
            onLoaded(json.getJSONArray("reservations").mapObjects {
                // Every entry needs userId, start and end. A missing field or an unparsable time
                // throws in the main-thread callback instead of reaching the snackbar.
                Reservation(space, it.getString("userId"),
                    ApiClient.parseTime(it.getString("start")), ApiClient.parseTime(it.getString("end")))
            })
        }, { Snackbar.make(view, R.string.network_error_message, Snackbar.LENGTH_LONG).show() })
}
