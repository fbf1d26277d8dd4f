/*
 * A building with an id, a name and a flag read only through allowsTherapyOrServiceAnimals, which
 * is false unless given. It is Serializable, so it can be put in an Intent or Bundle.
 */
package com.garberen.android.data.model

import java.io.Serializable

data class Building(
    val id: String,
    val name: String,
    private val therapyOrServiceAnimalsAllowed: Boolean = false
) : Serializable {
    fun allowsTherapyOrServiceAnimals() = therapyOrServiceAnimalsAllowed
}
