/*
 * Everything PaymentSheetFragment needs to build its sheet, passed as one Serializable argument.
 * priceFormat is a string resource formatted with an option's name and then its price, and
 * buttonLabel is the resource for the pay button's text.
 */
package com.garberen.android.ui.sharedcomponents

import androidx.annotation.StringRes
import com.garberen.android.models.PurchaseOption
import java.io.Serializable

data class PaymentSheetArgs(
    val purchaseOptions: List<PurchaseOption>,
    val title: String,
    @StringRes val priceFormat: Int,
    val name: String,
    val description: String,
    val imageUrl: String?,
    val paymentDetails: String?,
    @StringRes val buttonLabel: Int
) : Serializable
