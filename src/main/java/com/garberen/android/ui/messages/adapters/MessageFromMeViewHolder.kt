/*
 * Binds a message sent by the current user: its HTML text with tappable links, and a relative
 * sent-at time whose visibility the adapter decides. Link taps are routed through one
 * FromMeLinkClickHandler per holder, which is reused across binds.
 */
package com.garberen.android.ui.messages.adapters

import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.data.Message
import com.garberen.android.util.ExternalLinks
import com.garberen.android.util.setVisible
import com.garberen.ascentsouthlakeunion.R
import me.saket.bettermovementmethod.BetterLinkMovementMethod
import org.sufficientlysecure.htmltextview.HtmlTextView
import java.util.Date

class MessageFromMeViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    private val linkClickHandler = FromMeLinkClickHandler()

    fun bind(
        message: Message,
        shouldShowSentAt: Boolean
    ) {
        itemView.findViewById<HtmlTextView>(R.id.messageFromMeText).setHtml(message.text)
        // Each bind reattaches the movement method and the shared listener to the text view.
        BetterLinkMovementMethod.linkifyHtml(
            itemView.findViewById<HtmlTextView>(R.id.messageFromMeText)
        ).setOnLinkClickListener(linkClickHandler)

        itemView.findViewById<TextView>(R.id.messageFromMeSentAtText)
            .setVisible(shouldShowSentAt)
        // Minute is the finest unit used, and FORMAT_ABBREV_ALL gives abbreviated unit names.
        val now = Date().time
        // Timestamps in the future are shown as now
        itemView.findViewById<TextView>(R.id.messageFromMeSentAtText).text =
            DateUtils.getRelativeTimeSpanString(
                now.coerceAtMost(message.createdAt.time),
                now,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_ALL
            )
    }

    private class FromMeLinkClickHandler : BetterLinkMovementMethod.OnLinkClickListener {
        /**
         * Returning true tells BetterLinkMovementMethod the click is handled, so every URL, mailto
         * included, goes to ExternalLinks.openLink.
         */
        override fun onClick(view: TextView, url: String): Boolean {
            ExternalLinks.openLink(url, view.context)
            return true
        }
    }

}
