/*
 * The signed-in resident as built by Repository. avatarUrl is the only nullable field.
 */
package com.garberen.android.data.model

data class User(
    val id: String,
    val name: String,
    val email: String,
    val phone: String,
    val avatarUrl: String?
)
