/*
 * Item types a conversation can be about, each a data class that reports a constant type string.
 * Every string is distinct, and some differ from the class name: EventMessagable reports "Event"
 * and MaintenanceRequestMessagable reports "MaintenanceRequest".
 */
package com.garberen.android.data.messagable

/** The item a conversation is about, shown as a card above its messages. */
interface Messagable {
    val type: String
}

data class CommunityPost(val title: String, val body: String) : Messagable {
    override val type get() = "CommunityPost"
}

data class Document(val name: String, val url: String) : Messagable {
    override val type get() = "Document"
}

data class EventMessagable(val title: String, val description: String, val startsAt: String) : Messagable {
    override val type get() = "Event"
}

/**
 * The only type here with nullable fields: photoUrl, category and residentAvailability may be
 * null.
 */
data class MaintenanceRequestMessagable(
    val photoUrl: String?,
    val status: String,
    val summary: String,
    val category: String?,
    val residentRequired: Boolean,
    val residentAvailability: String?
) : Messagable {
    override val type get() = "MaintenanceRequest"
}

data class DealMessagable(val title: String, val description: String) : Messagable {
    override val type get() = "Deal"
}

data class BuildingTileMessagable(val title: String, val body: String) : Messagable {
    override val type get() = "BuildingTile"
}

/**
 * expiresOn is kept as text, not parsed into a date.
 */
data class SurveyMessagable(val id: String, val name: String, val expiresOn: String) : Messagable {
    override val type get() = "Survey"
}
