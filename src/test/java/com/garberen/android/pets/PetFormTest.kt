/*
 * Builds the pet form on the pet_form layout in a bare activity and checks it through the
 * synthetic view properties. Visibility follows the selected species, the emergency contact
 * switch, and, for the therapy row and photo button, the building flag and the camera feature.
 * Each form() call makes a new PetForm over the same views, so later calls reconfigure what
 * earlier ones set. The tests cover binding, validation, building the submitted data, disabling
 * fields and the getters.
 */
package com.garberen.android.pets

import android.content.pm.PackageManager.FEATURE_CAMERA_ANY
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garberen.android.Application
import com.garberen.android.data.model.Building
import com.garberen.android.model.Pet
import com.garberen.android.ui.pets.PetForm
import com.garberen.android.ui.pets.PetFormData
import com.garberen.ascentsouthlakeunion.R
import kotlinx.android.synthetic.main.pet_form.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.DateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PetFormTest {
    private lateinit var a: AppCompatActivity
    private val d = Date(1_500_000_000_000)
    private val req = "This field is required"

    @Before
    fun init() {
        // The third argument shows the therapy row and photo button; the building swapped in later
        // without it hides them.
        Application.getInstance().currentBuilding = Building("b1", "Lakeview Tower", true)
        a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The app theme is set before the layout is inflated, so its widgets resolve their themed
        // attributes.
        a.setTheme(R.style.AppTheme)
        a.setContentView(R.layout.pet_form)
        // The photo button also needs the device to report a camera.
        shadowOf(a.packageManager).setSystemFeature(FEATURE_CAMERA_ANY, true)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The form gets the inflated root and the photo callback. The looper is idled after setup() so
     * posted work has run.
     */
    private fun form(cb: (() -> Unit)?) =
        PetForm(a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0), cb).apply { setup(); idle() }
    private fun View.on() = visibility == View.VISIBLE

    @Test
    fun bindShowsPet() = with(a) {
        var photos = 0
        // The pet has a rabies date, license fields and every switch on, so the bound form shows
        // them all.
        form { photos++ }.bindPet(Pet("Rex", d, "dog", null, "Lab", "Black", 40, "L7", "Kent", d, true, "Vet", "1 Main", "555", true, true))
        idle()
        assertEquals(listOf("Rex", "Lab", "Black", "40", "L7", "Kent", "Vet", "1 Main", "555", DateFormat.getDateInstance().format(d)),
            listOf(petFormName, petFormBreed, petFormColor, petFormWeight, petFormLicenseNumber, petFormCityOfLicense,
                petFormVeterinarian, petFormVeterinarianAddress, petFormVeterinarianPhone, petFormBirthday).map { it.text.toString() })
        assertEquals(d, petFormLastRabiesShotAt.currentDate)
        assertEquals("Dog", petFormSpecie.selectedItem)
        assertTrue(petFormHouseTrainedSwitch.isChecked && petFormTherapyOrServiceAnimalSwitch.isChecked && petFormVeterinarian.on())
        // Positions 1 and 2 show the license number, city and rabies date. Only position 4 shows
        // the free-text species. Positions 0 and 3 show neither.
        for (p in 0..4) {
            petFormSpecie.setSelection(p); idle()
            val lic = p in 1..2
            assertEquals(listOf(lic, lic, lic, p == 4),
                listOf(petFormLicenseNumberLayout, petFormCityOfLicenseLayout, petFormLastRabiesShotAt, petFormOtherText).map { it.on() })
        }
        // Tapping each label flips its switch. Turning the emergency contact off hides the vet
        // address and phone.
        petFormHasEmergencyMedicalContactText.performClick()
        petFormHouseTrainedText.performClick()
        petFormTherapyOrServiceAnimalText.performClick()
        assertFalse(petFormHasEmergencyMedicalContactSwitch.isChecked || petFormVeterinarianAddress.on() || petFormVeterinarianPhone.on())
        assertFalse(petFormHouseTrainedSwitch.isChecked || petFormTherapyOrServiceAnimalSwitch.isChecked)
        assertTrue(petFormTherapyOrServiceAnimalLLayout.on() && petFormPhoto.on())
        petFormPhoto.performClick()
        assertEquals(1, photos)
        Application.getInstance().currentBuilding = Building("b2", "Harbor Court")
        form(null)
        assertFalse(petFormTherapyOrServiceAnimalLLayout.on() || petFormPhoto.on())
        // Even with a callback, the photo button stays hidden when no camera is reported.
        shadowOf(packageManager).setSystemFeature(FEATURE_CAMERA_ANY, false)
        form {}
        assertFalse(petFormPhoto.on())
    }

    @Test
    fun validateBuildDisable() = with(a) {
        val f = form(null)
        // validate(false) only returns the result. validate(true) also sets the "required" error
        // on the name and on the spinner's selected view.
        assertFalse(f.validate(false))
        assertNull(petFormName.error)
        assertFalse(f.validate(true))
        assertEquals(req, petFormName.error)
        assertEquals(req, (petFormSpecie.selectedView as TextView).error)
        petFormName.setText("Tom")
        assertFalse(f.validate(false))
        // Position 4 makes the free-text species required too.
        petFormSpecie.setSelection(4); idle()
        assertFalse(f.validate(true))
        assertEquals(req, petFormOtherText.error)
        petFormOtherText.setText("Ferret")
        assertTrue(f.validate(true))
        petFormBirthday.setCurrentDate(d)
        petFormBreed.setText("Mutt")
        petFormColor.setText("Red")
        petFormWeight.setText("12")
        petFormLicenseNumber.setText("L")
        petFormCityOfLicense.setText("C")
        petFormVeterinarian.setText("V")
        petFormHouseTrainedSwitch.isChecked = true
        // License and city come back empty although they were typed, because the species hides
        // them. The vet comes back empty because the emergency switch is off. Weight "12" becomes
        // 12, and the rabies date is null.
        assertEquals(PetFormData("Tom", d, "Other", "Ferret", "Mutt", "Red", 12, "", "", null, false, "", "", "", true, false), f.buildPet())
        // Disabling covers the labels and the therapy layout as well as the inputs.
        f.setFieldsEnabled(false)
        listOf(petFormName, petFormBirthday, petFormSpecie, petFormOtherText, petFormBreed, petFormColor, petFormWeight,
            petFormLicenseNumber, petFormCityOfLicense, petFormLastRabiesShotAt, petFormHasEmergencyMedicalContactText,
            petFormHasEmergencyMedicalContactSwitch, petFormVeterinarian, petFormVeterinarianAddress, petFormVeterinarianPhone,
            petFormHouseTrainedText, petFormHouseTrainedSwitch, petFormTherapyOrServiceAnimalText,
            petFormTherapyOrServiceAnimalSwitch, petFormTherapyOrServiceAnimalLLayout).forEach { assertFalse(it.isEnabled) }
    }

    // License text counts for Cat, other text only for Other, vet text with the switch on; weight must be whole.
    @Test
    fun getterRules() = with(a) {
        val f = form(null)
        petFormLicenseNumber.setText("L")
        petFormCityOfLicense.setText("C")
        petFormOtherText.setText("X")
        petFormSpecie.setSelection(2); idle()
        // Cat keeps the license fields, and the other text "X" is dropped because the species is
        // not Other.
        assertEquals(listOf("Cat", "L", "C", ""), listOf(f.getSpecies(), f.getLicenseNumber(), f.getCityOfLicense(), f.getOtherSpecies()))
        petFormVeterinarian.setText("V")
        petFormHasEmergencyMedicalContactSwitch.isChecked = true
        assertEquals("V", f.getVeterinarian())
        // A decimal, a unit suffix or an empty string each give null.
        for (w in listOf("12.5", "12 lb", "")) {
            petFormWeight.setText(w)
            assertNull(f.getWeight())
        }
    }
}
