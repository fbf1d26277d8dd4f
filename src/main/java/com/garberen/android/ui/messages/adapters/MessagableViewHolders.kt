/*
 * RecyclerView view holders, each filling one card layout from one Messagable type. bind looks up
 * its views by id on every call instead of caching them, and it overwrites every text it sets, so
 * a recycled holder keeps no text from its previous item. DocumentViewHolder also sets a click
 * listener that opens the document's url through ExternalLinks. The other holders leave clicks as
 * they are.
 */
package com.garberen.android.ui.messages.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.data.messagable.BuildingTileMessagable
import com.garberen.android.data.messagable.CommunityPost
import com.garberen.android.data.messagable.DealMessagable
import com.garberen.android.data.messagable.Document
import com.garberen.android.data.messagable.EventMessagable
import com.garberen.android.util.ExternalLinks
import com.garberen.ascentsouthlakeunion.R

class CommunityPostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(messagable: CommunityPost) {
        // Title and body go to separate views, and both are replaced on each bind.
        itemView.findViewById<TextView>(R.id.communityPostMessagableTitle).text = messagable.title
        itemView.findViewById<TextView>(R.id.communityPostMessagableBody).text = messagable.body
    }
}

class DocumentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(messagable: Document) {
        itemView.findViewById<TextView>(R.id.documentMessagableName).text = messagable.name
        // The listener captures this document, so rebinding a recycled holder replaces it with the
        // new item's url.
        itemView.setOnClickListener { ExternalLinks.openLink(messagable.url, itemView.context) }
    }
}

class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(messagable: EventMessagable) {
        itemView.findViewById<TextView>(R.id.eventMessagableTitle).text = messagable.title
        // startsAt is shown exactly as the text received, with no date formatting.
        itemView.findViewById<TextView>(R.id.eventMessagableStartsAt).text = messagable.startsAt
        itemView.findViewById<TextView>(R.id.eventMessagableDescription).text = messagable.description
    }
}

class DealViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(messagable: DealMessagable) {
        // Only title and description are shown.
        itemView.findViewById<TextView>(R.id.dealMessagableTitle).text = messagable.title
        itemView.findViewById<TextView>(R.id.dealMessagableDescription).text = messagable.description
    }
}

class BuildingTileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(messagable: BuildingTileMessagable) {
        // Title and body are set on every bind, so recycled cards never mix items.
        itemView.findViewById<TextView>(R.id.buildingTileMessagableTitle).text = messagable.title
        itemView.findViewById<TextView>(R.id.buildingTileMessagableBody).text = messagable.body
    }
}
