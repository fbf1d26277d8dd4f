/*
 * A space that can be booked. Opening and closing hours are Doubles, and hasPurchaseOptions is
 * true when the list is non-empty. The time picker truncates the opening hour and rounds the
 * closing hour up.
 */
package com.garberen.android.models

import java.io.Serializable

data class ReservableSpace(
    val id: String,
    val name: String,
    val openingHour: Double,
    val closingHour: Double,
    val maxDuration: Int?,
    val isPaid: Boolean,
    val purchaseOptions: List<PurchaseOption>,
    val paymentDetails: String?
) : Serializable {
    val hasPurchaseOptions: Boolean
        get() = purchaseOptions.isNotEmpty()
}
