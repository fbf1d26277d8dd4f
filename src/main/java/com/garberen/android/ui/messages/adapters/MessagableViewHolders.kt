package com.garberen.android.ui.messages.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.ViewIds
import com.garberen.android.data.messagable.BuildingTileMessagable
import com.garberen.android.data.messagable.CommunityPost
import com.garberen.android.data.messagable.DealMessagable
import com.garberen.android.data.messagable.Document
import com.garberen.android.data.messagable.EventMessagable
import com.garberen.android.util.ExternalLinks

class CommunityPostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(messagable: CommunityPost) {
        itemView.findViewById<TextView>(ViewIds.communityPostMessagableTitle).text = messagable.title
        itemView.findViewById<TextView>(ViewIds.communityPostMessagableBody).text = messagable.body
    }
}

class DocumentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(messagable: Document) {
        itemView.findViewById<TextView>(ViewIds.documentMessagableName).text = messagable.name
        itemView.setOnClickListener { ExternalLinks.openLink(messagable.url, itemView.context) }
    }
}

class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(messagable: EventMessagable) {
        itemView.findViewById<TextView>(ViewIds.eventMessagableTitle).text = messagable.title
        itemView.findViewById<TextView>(ViewIds.eventMessagableStartsAt).text = messagable.startsAt
        itemView.findViewById<TextView>(ViewIds.eventMessagableDescription).text = messagable.description
    }
}

class DealViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(messagable: DealMessagable) {
        itemView.findViewById<TextView>(ViewIds.dealMessagableTitle).text = messagable.title
        itemView.findViewById<TextView>(ViewIds.dealMessagableDescription).text = messagable.description
    }
}

class BuildingTileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(messagable: BuildingTileMessagable) {
        itemView.findViewById<TextView>(ViewIds.buildingTileMessagableTitle).text = messagable.title
        itemView.findViewById<TextView>(ViewIds.buildingTileMessagableBody).text = messagable.body
    }
}
