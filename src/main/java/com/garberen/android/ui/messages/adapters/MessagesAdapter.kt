/*
 * Feeds a RecyclerView with a conversation: an optional header card for the item the thread is
 * about, followed by the messages in list order. setMessages replaces both the list and the header
 * and redraws everything, while addMessage appends one message. Every position is shifted by
 * headerCount, so position 0 is the header when one is set. getItemViewType maps positions to
 * numbered types, onCreateViewHolder turns those same numbers into holders and layouts, and
 * onBindViewHolder dispatches on the holder class, so the three must agree.
 */
package com.garberen.android.ui.messages.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.data.Message
import com.garberen.android.data.messagable.BuildingTileMessagable
import com.garberen.android.data.messagable.CommunityPost
import com.garberen.android.data.messagable.DealMessagable
import com.garberen.android.data.messagable.Document
import com.garberen.android.data.messagable.EventMessagable
import com.garberen.android.data.messagable.MaintenanceRequestMessagable
import com.garberen.android.data.messagable.Messagable
import com.garberen.android.data.messagable.SurveyMessagable
import com.garberen.android.util.inflate
import com.garberen.ascentsouthlakeunion.R
import java.util.concurrent.TimeUnit

class MessagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * One hour in milliseconds, 3,600,000, the gap at or above which a sender's message keeps
         * its own time label.
         */
        private val groupingWindowMillis = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS)
    }

    private var messages = emptyList<Message>()
    /**
     * Non-null means a header row exists; its type chooses which card is shown.
     */
    private var messagable: Messagable? = null

    private val headerCount: Int
        get() = if (messagable != null) 1 else 0

    private fun getMessage(positionWithHeader: Int): Message {
        // Converts an adapter position to a list index; with a header, position 3 reads
        // messages[2].
        return messages[positionWithHeader - headerCount]
    }

    // The sent-at time is hidden when the same sender's next message follows within the grouping window.
    private fun shouldShowSentAt(positionWithHeader: Int): Boolean {
        val position = positionWithHeader - headerCount

        val currentMessage = messages[position]

        val nextMessageFromSameSender =
            messages.drop(position + 1).find { it.isFromMe == currentMessage.isFromMe }

        return if (nextMessageFromSameSender != null) {
            val createdDifference =
                nextMessageFromSameSender.createdAt.time - currentMessage.createdAt.time

            // Example: my messages at 10:00 and 10:40 differ by 2,400,000 ms, so the 10:00 time is
            // hidden; at 10:00 and 11:00 the difference equals the window and the time is shown. A
            // sender's last message always shows it.
            createdDifference >= groupingWindowMillis
        } else {
            true
        }
    }

    override fun getItemCount(): Int {
        return messages.size + headerCount
    }

    override fun getItemViewType(positionWithHeader: Int): Int {
        val messagable = messagable
        // Types 0 and 1 are messages from me and from the other side; 2 to 8 are header cards
        // chosen by the type string, and an unknown type throws.
        return if (messagable != null && positionWithHeader == 0) {
            when (messagable.type) {
                "CommunityPost" -> 2
                "Document" -> 3
                "Event" -> 4
                "MaintenanceRequest" -> 5
                "Deal" -> 6
                "BuildingTile" -> 7
                "Survey" -> 8
                else -> throw RuntimeException("Unsupported Messagable type: ${messagable.type}")
            }
        } else {
            if (getMessage(positionWithHeader).isFromMe) 0 else 1
        }
    }

    fun addMessage(message: Message) {
        messages = messages + message
        this.notifyItemInserted(itemCount - 1)
        // The row before the new one is rebound because its sent-at visibility can change once a
        // later message exists.
        this.notifyItemChanged(itemCount - 2)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, positionWithHeader: Int) {
        if (holder is MessageFromMeViewHolder) {
            holder.bind(
                message = getMessage(positionWithHeader),
                shouldShowSentAt = shouldShowSentAt(positionWithHeader)
            )
        } else if (holder is MessageFromThemViewHolder) {
            holder.bind(
                message = getMessage(positionWithHeader),
                shouldShowSentAt = shouldShowSentAt(positionWithHeader)
            )
        } else if (holder is CommunityPostViewHolder) {
            // These casts rely on header holders being created only for position 0, which exists
            // only when messagable is non-null.
            holder.bind(messagable = messagable as CommunityPost)
        } else if (holder is DocumentViewHolder) {
            holder.bind(messagable = messagable as Document)
        } else if (holder is EventViewHolder) {
            holder.bind(messagable = messagable as EventMessagable)
        } else if (holder is MaintenanceRequestViewHolder) {
            holder.bind(maintenanceRequestMessagable = messagable as MaintenanceRequestMessagable)
        } else if (holder is DealViewHolder) {
            holder.bind(messagable = messagable as DealMessagable)
        } else if (holder is BuildingTileViewHolder) {
            holder.bind(messagable = messagable as BuildingTileMessagable)
        } else if (holder is SurveyViewHolder) {
            holder.bind(surveyMessagable = messagable as SurveyMessagable)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Each number must match the one getItemViewType returns for the same row kind; any other
        // value throws.
        return when (viewType) {
            0 -> MessageFromMeViewHolder(
                inflate(
                    parent,
                    R.layout.row_message_from_me
                )
            )
            1 -> MessageFromThemViewHolder(
                inflate(
                    parent,
                    R.layout.row_message_from_them
                )
            )
            2 -> CommunityPostViewHolder(
                inflate(
                    parent,
                    R.layout.messagable_community_post_card_layout
                )
            )
            3 -> DocumentViewHolder(
                inflate(
                    parent,
                    R.layout.messagable_document_card_layout
                )
            )
            4 -> EventViewHolder(inflate(parent, R.layout.messagable_event_card_layout))
            5 -> MaintenanceRequestViewHolder(
                inflate(
                    parent,
                    R.layout.messagable_maintenance_request_card_layout
                )
            )
            6 -> DealViewHolder(inflate(parent, R.layout.messagable_deal_card_layout))
            7 -> BuildingTileViewHolder(
                inflate(
                    parent,
                    R.layout.messagable_building_tile_card_layout
                )
            )
            8-> SurveyViewHolder(
                inflate(
                    parent,
                    R.layout.messagable_survey_card_layout
                )
            )
            else -> throw IllegalStateException("Unknown viewType: $viewType")
        }
    }

    fun setMessages(messages: List<Message>, messagable: Messagable?) {
        this.messages = messages
        this.messagable = messagable
        // A full refresh is used because adding or removing the header shifts every position by
        // one.
        notifyDataSetChanged()
    }
}
