/*
 * A purchasable option. price is text and is passed as is into PaymentSheetFragment's price
 * format.
 */
package com.garberen.android.models

import java.io.Serializable

data class PurchaseOption(val id: String, val name: String, val price: String) : Serializable
