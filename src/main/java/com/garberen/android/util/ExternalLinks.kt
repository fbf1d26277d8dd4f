/*
 * Opens a URL in another app: a view intent for ordinary links, and a send-to intent for mailto
 * links.
 */
package com.garberen.android.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object ExternalLinks {
    fun openLink(url: String, context: Context) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** The url is a mailto: link. */
    fun sendEmail(url: String, context: Context) {
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
    }
}
