/*
 * Binds a message from the other party: HTML text rendered with an HtmlLinkHandler built from this
 * row's context and text view, tappable links, and a relative sent-at time whose visibility the
 * adapter decides. Taps go through a FromThemLinkClickHandler that sends mail links and opens all
 * other links.
 */
package com.garberen.android.ui.messages.adapters

import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.data.Message
import com.garberen.android.util.ExternalLinks
import com.garberen.android.util.HtmlLinkHandler
import com.garberen.android.util.setVisible
import com.garberen.ascentsouthlakeunion.R
import me.saket.bettermovementmethod.BetterLinkMovementMethod
import org.sufficientlysecure.htmltextview.HtmlTextView
import java.util.Date

class MessageFromThemViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    private val linkClickHandler = FromThemLinkClickHandler()

    fun bind(
        message: Message,
        shouldShowSentAt: Boolean
    ) {
        itemView.findViewById<HtmlTextView>(R.id.messageFromThemText)
            .setHtml(message.text, HtmlLinkHandler(itemView.context, itemView.findViewById<HtmlTextView>(R.id.messageFromThemText)))
        BetterLinkMovementMethod.linkifyHtml(
            itemView.findViewById<HtmlTextView>(R.id.messageFromThemText)
        ).setOnLinkClickListener(linkClickHandler)

        itemView.findViewById<TextView>(R.id.messageFromThemSentAtText)
            .setVisible(shouldShowSentAt)

        // The time is measured against the current clock, with minute as the finest unit and
        // abbreviated unit names; createdAt is passed without clamping.
        itemView.findViewById<TextView>(R.id.messageFromThemSentAtText).text =
            DateUtils.getRelativeTimeSpanString(
                message.createdAt.time,
                Date().time,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_ALL
            )
    }

    private class FromThemLinkClickHandler : BetterLinkMovementMethod.OnLinkClickListener {
        override fun onClick(view: TextView, url: String): Boolean {
            // The prefix check is case-sensitive: a URL starting with mailto: goes to sendEmail as
            // the whole string, prefix included, while "MAILTO:" or any web link goes to openLink.
            if (url.startsWith("mailto:")) {
                ExternalLinks.sendEmail(url, view.context)
            } else {
                ExternalLinks.openLink(url, view.context)
            }

            return true
        }
    }
}
