/*
 * A chat message's text, creation time and whether the current user sent it. Equality compares all
 * three.
 */
package com.garberen.android.data

import java.util.Date

data class Message(val text: String, val createdAt: Date, val isFromMe: Boolean)
