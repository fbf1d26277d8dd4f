/*
 * Posts a new reservation for a space, user and time range, with an optional purchase option, and
 * splits ApiError into separate arguments for onError. Start and end use ApiClient's
 * minute-precision local format. A null purchaseOption leaves purchaseOptionId out of the body,
 * because org.json removes a key put with null.
 */
package com.garberen.android.api.requests

import com.garberen.android.api.ApiClient
import com.garberen.android.models.PurchaseOption
import com.garberen.android.models.Reservation
import org.json.JSONObject

class PurchaseFlow {
    object PurchaseFlowStarter {
        /** onError gets the status code (0 if unreachable), the server's detail, the exception and the response. */
        fun start(reservation: Reservation, purchaseOption: PurchaseOption?, onSuccess: (JSONObject) -> Unit,
                  onError: (Int, String?, Exception?, JSONObject?) -> Unit) {
            val body = JSONObject()
                .put("spaceId", reservation.space.id)
                .put("userId", reservation.userId)
                .put("start", ApiClient.formatTime(reservation.startsAt))
                .put("end", ApiClient.formatTime(reservation.endsAt))
                .put("purchaseOptionId", purchaseOption?.id)
            ApiClient.call("POST", "/api/reservations", body, onSuccess) {
                onError(it.statusCode, it.detail, it.error, it.response)
            }
        }
    }
}
