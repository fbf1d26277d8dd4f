/*
 * Raw values from the pet form, mirroring Pet. The optional text fields are non-null strings here,
 * where Pet uses nullable ones, while the dates and weight stay nullable.
 */
package com.garberen.android.ui.pets

import java.util.Date

data class PetFormData(
    val name: String,
    val birthday: Date?,
    val species: String,
    val otherSpecies: String,
    val breed: String,
    val color: String,
    val weight: Int?,
    val licenseNumber: String,
    val cityOfLicense: String,
    val lastRabiesShotAt: Date?,
    val hasEmergencyContact: Boolean,
    val veterinarian: String,
    val veterinarianAddress: String,
    val veterinarianPhone: String,
    val isHouseTrained: Boolean,
    val isTherapyOrServiceAnimal: Boolean
)
