/*
 * Fills a maintenance request card from a MaintenanceRequestMessagable: the photo, a status line,
 * the summary, an optional category and a line that depends on whether the resident must be
 * present. Every view is looked up again on each bind call, so nothing is cached between rows.
 */
package com.garberen.android.ui.messages.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.Application
import com.garberen.android.data.messagable.MaintenanceRequestMessagable
import com.garberen.android.util.ImageLoader
import com.garberen.android.util.Logger
import com.garberen.android.util.setVisible
import com.garberen.ascentsouthlakeunion.R

class MaintenanceRequestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(maintenanceRequestMessagable: MaintenanceRequestMessagable) {
        val maintenanceRequestImage =
            itemView.findViewById<ImageView>(R.id.messagableMaintenanceRequestImage)
        val photoURL = maintenanceRequestMessagable.photoUrl
        // The image view is shown only when photoUrl is neither null nor empty.
        maintenanceRequestImage.setVisible(!photoURL.isNullOrEmpty())

        ImageLoader.loadImage(
            itemView.findViewById(R.id.messagableMaintenanceRequestImage),
            maintenanceRequestMessagable.photoUrl
        )

        // Only the exact lowercase values new, open and closed map to localized labels; any other
        // value, including null or different casing, is logged and shown as a dash, so "Open"
        // yields "-".
        val status = when (maintenanceRequestMessagable.status) {
            "new" -> itemView.context.getString(R.string.messagable_maintenance_request_status_new)
            "open" -> itemView.context.getString(R.string.messagable_maintenance_request_status_open)
            "closed" -> itemView.context.getString(R.string.messagable_maintenance_request_status_closed)
            else -> {
                Logger.info("Unknown maintenance request status: ${maintenanceRequestMessagable.status}")
                "-"
            }
        }

        itemView.findViewById<TextView>(R.id.messagableMaintenanceRequestInfoText).text =
            itemView.context.getString(
                R.string.messagable_maintenance_request_card_info,
                status
            )

        itemView.findViewById<TextView>(R.id.messagableMaintenanceRequestSummaryText).text =
            maintenanceRequestMessagable.summary

        val category = maintenanceRequestMessagable.category
        itemView.findViewById<TextView>(R.id.messagableMaintenanceRequestCategoryText)
            .setVisible(!category.isNullOrEmpty())
        itemView.findViewById<TextView>(R.id.messagableMaintenanceRequestCategoryText).text =
            category

        itemView.findViewById<TextView>(R.id.messagableMaintenanceRequestResidentRequiredText)
            .text = if (maintenanceRequestMessagable.residentRequired) {
            itemView.context.getString(
                R.string.messagable_maintenance_request_resident_availability,
                maintenanceRequestMessagable.residentAvailability
            )
        } else {
            Application.getInstance().currentBuilding!!.name
        }
    }
}
