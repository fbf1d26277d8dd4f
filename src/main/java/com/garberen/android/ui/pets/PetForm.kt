/*
 * Manages a pet editing form whose widgets live under a host view. setup wires the listeners and
 * visibility rules, bindPet fills the widgets from a Pet, validate checks the required fields, and
 * buildPet reads every field back into a PetFormData through the getters. Each widget is found by
 * id from the root view on every access, and only the lazy formViews list keeps references. The
 * species spinner position drives the rules: positions 1 and 2 show the license and rabies fields,
 * position 4 shows the other-species text, and the getters repeat these checks so hidden fields
 * read as empty strings. setup is meant to run before bindPet, so the spinner has its adapter and
 * the listeners react to the bound values.
 */
package com.garberen.android.ui.pets

import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.garberen.android.Application
import com.garberen.android.model.Pet
import com.garberen.android.ui.views.AddPhotoView2
import com.garberen.android.ui.views.DatePickerView
import com.garberen.android.util.ViewUtils
import com.garberen.ascentsouthlakeunion.R

/**
 * onPhotoClick is optional; when it is null the photo view is hidden by setupPhotoButton, whatever
 * camera the device has.
 */
class PetForm(private val view: View, private val onPhotoClick: (() -> Unit)? = null) {

    /**
     * Lazy because the context is only reached through the view, and the string is needed only
     * once an error is shown.
     */
    private val requiredError: String by lazy {
        context.getString(R.string.error_field_required)
    }

    /**
     * The widgets switched by setFieldsEnabled; the photo view and the two license
     * TextInputLayouts are not in this list, so their enabled state never changes here.
     */
    private val formViews: List<View> by lazy {
        listOf(
            view.findViewById<TextInputEditText>(R.id.petFormName),
            view.findViewById<DatePickerView>(R.id.petFormBirthday),
            view.findViewById<Spinner>(R.id.petFormSpecie),
            view.findViewById<EditText>(R.id.petFormOtherText),
            view.findViewById<TextInputEditText>(R.id.petFormBreed),
            view.findViewById<TextInputEditText>(R.id.petFormColor),
            view.findViewById<TextInputEditText>(R.id.petFormWeight),
            view.findViewById<TextInputEditText>(R.id.petFormLicenseNumber),
            view.findViewById<TextInputEditText>(R.id.petFormCityOfLicense),
            view.findViewById<DatePickerView>(R.id.petFormLastRabiesShotAt),
            view.findViewById<TextView>(R.id.petFormHasEmergencyMedicalContactText),
            view.findViewById<Switch>(R.id.petFormHasEmergencyMedicalContactSwitch),
            view.findViewById<EditText>(R.id.petFormVeterinarian),
            view.findViewById<EditText>(R.id.petFormVeterinarianAddress),
            view.findViewById<EditText>(R.id.petFormVeterinarianPhone),
            view.findViewById<TextView>(R.id.petFormHouseTrainedText),
            view.findViewById<Switch>(R.id.petFormHouseTrainedSwitch),
            view.findViewById<TextView>(R.id.petFormTherapyOrServiceAnimalText),
            view.findViewById<Switch>(R.id.petFormTherapyOrServiceAnimalSwitch),
            view.findViewById<LinearLayout>(R.id.petFormTherapyOrServiceAnimalLLayout)
        )
    }

    /**
     * The adapter reads the same array resource as species, so a spinner position and an index
     * into species name the same entry.
     */
    private fun initSpeciesSpinner() {
        ArrayAdapter.createFromResource(
            context,
            R.array.pet_form_species, android.R.layout.simple_spinner_item
        ).also { adapter ->
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // Apply the adapter to the spinner
            view.findViewById<Spinner>(R.id.petFormSpecie).adapter = adapter
        }
    }

    /**
     * Indexed by spinner position; getSpecies and validate rely on this lining up with the adapter
     * built in initSpeciesSpinner.
     */
    private val species: Array<String> by lazy {
        context.resources.getStringArray(R.array.pet_form_species)
    }

    private val context: Context get() = view.context

    /**
     * Tapping the label toggles the switch, and the switch shows or hides the three veterinarian
     * fields. The listener runs only when the checked state changes, so until then those fields
     * keep the visibility set in the layout.
     */
    private fun setupEmergencyContact() {
        view.findViewById<TextView>(R.id.petFormHasEmergencyMedicalContactText)
            .setOnClickListener {
                view.findViewById<Switch>(R.id.petFormHasEmergencyMedicalContactSwitch).toggle()
            }

        view.findViewById<Switch>(R.id.petFormHasEmergencyMedicalContactSwitch)
            .setOnCheckedChangeListener { _, checked ->
                view.findViewById<EditText>(R.id.petFormVeterinarian).setVisibility(
                    if (checked) View.VISIBLE else View.GONE
                )
                view.findViewById<EditText>(R.id.petFormVeterinarianAddress).setVisibility(
                    if (checked) View.VISIBLE else View.GONE
                )
                view.findViewById<EditText>(R.id.petFormVeterinarianPhone).setVisibility(
                    if (checked) View.VISIBLE else View.GONE
                )
            }
    }

    private fun setupPhotoButton() {
        // The photo button appears only when a callback was given and the device reports any
        // camera; otherwise it is hidden and gets no click listener.
        if (onPhotoClick != null && context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            view.findViewById<AddPhotoView2>(R.id.petFormPhoto).setVisibility(View.VISIBLE)
            view.findViewById<AddPhotoView2>(R.id.petFormPhoto).setOnClickListener {
                onPhotoClick.invoke()
            }
        } else {
            view.findViewById<AddPhotoView2>(R.id.petFormPhoto).setVisibility(View.GONE)
        }
    }

    private fun setupSpeciesSelection() {
        view.findViewById<Spinner>(R.id.petFormSpecie).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                // Also runs when bindPet sets the selection in code, so a bound species updates
                // the dependent fields the same way a user choice does.
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Only positions 1 and 2 show the license number, city of license and last
                    // rabies shot; for example position 3 hides all three. getLicenseNumber and
                    // getCityOfLicense apply the same test.
                    val speciesThatRequireLicense = position == 1 || position == 2
                    this@PetForm.view.findViewById<TextInputLayout>(R.id.petFormLicenseNumberLayout)
                        .setVisibility(
                            if (speciesThatRequireLicense) View.VISIBLE else View.GONE
                        )
                    this@PetForm.view.findViewById<TextInputLayout>(R.id.petFormCityOfLicenseLayout)
                        .setVisibility(
                            if (speciesThatRequireLicense) View.VISIBLE else View.GONE
                        )
                    this@PetForm.view.findViewById<DatePickerView>(R.id.petFormLastRabiesShotAt)
                        .setVisibility(
                            if (speciesThatRequireLicense) View.VISIBLE else View.GONE
                        )

                    // Only position 4 shows the free text; getOtherSpecies and validate use the
                    // same position.
                    val otherPosition = 4
                    this@PetForm.view.findViewById<EditText>(R.id.petFormOtherText).setVisibility(
                        if (position == otherPosition) View.VISIBLE else View.GONE
                    )
                }

                // Left empty, so with no selection the fields keep the visibility they last had.
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
    }

    /**
     * Order matters: the spinner gets its adapter before its listener, and the label click
     * listeners are set once.
     */
    fun setup() {
        initSpeciesSpinner()
        setupPhotoButton()
        setupSpeciesSelection()
        setupEmergencyContact()

        view.findViewById<TextView>(R.id.petFormHouseTrainedText)
            .setOnClickListener {
                view.findViewById<Switch>(R.id.petFormHouseTrainedSwitch).toggle()
            }

        val application = Application.getInstance()
        // The `!!` means setup throws a NullPointerException when the application has no current
        // building, so one must be set before the form is built.
        val building = application.getCurrentBuilding()!!
        // The therapy or service animal row is hidden when the building does not allow it, but its
        // switch is still read by isTherapyOrServiceAnimal and goes into buildPet.
        if (building.allowsTherapyOrServiceAnimals()) {
            view.findViewById<LinearLayout>(R.id.petFormTherapyOrServiceAnimalLLayout).visibility =
                View.VISIBLE
            view.findViewById<TextView>(R.id.petFormTherapyOrServiceAnimalText)
                .setOnClickListener {
                    view.findViewById<Switch>(R.id.petFormTherapyOrServiceAnimalSwitch)
                        .toggle()
                }
        } else {
            view.findViewById<LinearLayout>(R.id.petFormTherapyOrServiceAnimalLLayout).visibility =
                View.GONE
        }
    }

    fun bindPet(pet: Pet) {
        view.findViewById<TextInputEditText>(R.id.petFormName).setText(pet.name)
        view.findViewById<DatePickerView>(R.id.petFormBirthday).setCurrentDate(pet.birthday)
        // Case is ignored when matching, so a stored value that differs from an array entry only
        // in letter case still selects that entry.
        val speciesIdx: Int =
            species.map { it.toLowerCase() }.indexOf(pet.species.toLowerCase())
        view.findViewById<Spinner>(R.id.petFormSpecie).setSelection(speciesIdx)
        view.findViewById<EditText>(R.id.petFormOtherText).setText(pet.otherSpecies)
        view.findViewById<TextInputEditText>(R.id.petFormBreed).setText(pet.breed)
        view.findViewById<TextInputEditText>(R.id.petFormColor).setText(pet.color)
        // A null weight becomes a null text, which leaves the field empty.
        view.findViewById<EditText>(R.id.petFormWeight)
            .setText(pet.weight?.toString())
        view.findViewById<TextInputEditText>(R.id.petFormLicenseNumber)
            .setText(pet.licenseNumber)
        view.findViewById<TextInputEditText>(R.id.petFormCityOfLicense)
            .setText(pet.cityOfLicense)
        view.findViewById<DatePickerView>(R.id.petFormLastRabiesShotAt)
            .setCurrentDate(pet.lastRabiesShotAt)
        view.findViewById<Switch>(R.id.petFormHasEmergencyMedicalContactSwitch)
            .isChecked = pet.hasEmergencyContact
        view.findViewById<EditText>(R.id.petFormVeterinarian).setText(pet.veterinarian)
        view.findViewById<EditText>(R.id.petFormVeterinarianAddress)
            .setText(pet.veterinarianAddress)
        view.findViewById<EditText>(R.id.petFormVeterinarianPhone)
            .setText(pet.veterinarianPhone)
        view.findViewById<Switch>(R.id.petFormHouseTrainedSwitch)
            .isChecked = pet.isHouseTrained
        view.findViewById<Switch>(R.id.petFormTherapyOrServiceAnimalSwitch)
            .isChecked = pet.isTherapyOrServiceAnimal
    }

    /**
     * Applies only to the widgets in formViews.
     */
    fun setFieldsEnabled(enabled: Boolean) = formViews.forEach { it.isEnabled = enabled }

    /**
     * Checks every rule instead of stopping at the first failure, so all errors show at once. With
     * showErrors false it only computes the result and leaves the widgets untouched.
     */
    fun validate(showErrors: Boolean): Boolean {
        var ok = true

        val petFormName = view.findViewById<TextInputEditText>(R.id.petFormName)
        if (ViewUtils.getText(petFormName).isBlank()) {
            if (showErrors)
                petFormName.error = requiredError
            ok = false
        }

        val petFormSpecie = view.findViewById<Spinner>(R.id.petFormSpecie)
        // getSpecies returns blank for position 0 or any position outside 1 to 4, so this fails
        // when the first entry is selected.
        if (getSpecies().isBlank()) {
            if (showErrors)
                (petFormSpecie.selectedView as TextView).error = requiredError
            ok = false
        }

        // Compares against the entry at position 4, the same position that shows the other-species
        // text. The free text is required only then.
        if (getSpecies() == species.get(4)) {
            val text = view.findViewById<EditText>(R.id.petFormOtherText)

            if (ViewUtils.getText(text).isBlank()) {
                if (showErrors)
                    text.error = requiredError
                ok = false
            }
        }

        return ok
    }

    fun getBirthday() = view.findViewById<DatePickerView>(R.id.petFormBirthday).currentDate

    fun getBreed(): String = ViewUtils.getText(view.findViewById<TextInputEditText>(R.id.petFormBreed))

    /**
     * Returns an empty string unless the species position is 1 or 2, so text typed before
     * switching to another species is dropped.
     */
    fun getCityOfLicense(): String {
        val spinner = view.findViewById<Spinner>(R.id.petFormSpecie)
        return if (spinner.selectedItemPosition == 1 || spinner.selectedItemPosition == 2) {
            ViewUtils.getText(view.findViewById<TextInputEditText>(R.id.petFormCityOfLicense))
        } else {
            ""
        }
    }

    fun getColor(): String = ViewUtils.getText(view.findViewById<TextInputEditText>(R.id.petFormColor))

    fun hasEmergencyContact(): Boolean =
        view.findViewById<Switch>(R.id.petFormHasEmergencyMedicalContactSwitch).isChecked

    fun isHouseTrained(): Boolean =
        view.findViewById<Switch>(R.id.petFormHouseTrainedSwitch).isChecked

    fun getLastRabiesShotAt() =
        view.findViewById<DatePickerView>(R.id.petFormLastRabiesShotAt).currentDate

    /**
     * Uses the same position 1 or 2 rule as getCityOfLicense and the visibility listener.
     */
    fun getLicenseNumber(): String {
        val spinner = view.findViewById<Spinner>(R.id.petFormSpecie)

        return if (spinner.selectedItemPosition == 1 || spinner.selectedItemPosition == 2) {
            ViewUtils.getText(view.findViewById<TextInputEditText>(R.id.petFormLicenseNumber))
        } else {
            ""
        }
    }

    fun getName(): String = ViewUtils.getText(view.findViewById<TextInputEditText>(R.id.petFormName))

    /**
     * Empty unless position 4 is selected, matching when the text field is visible.
     */
    fun getOtherSpecies(): String {
        val spinner = view.findViewById<Spinner>(R.id.petFormSpecie)

        return if (spinner.selectedItemPosition == 4) {
            ViewUtils.getText(view.findViewById<EditText>(R.id.petFormOtherText))
        } else {
            ""
        }
    }

    /**
     * Runs no validation itself. Each getter applies its own visibility rule, so the hidden text
     * fields arrive as empty strings.
     */
    fun buildPet(): PetFormData = PetFormData(
        getName(),
        getBirthday(),
        getSpecies(),
        // For detailed specie
        getOtherSpecies(),
        getBreed(),
        getColor(),
        getWeight(),
        getLicenseNumber(),
        getCityOfLicense(),
        getLastRabiesShotAt(),
        hasEmergencyContact(),
        getVeterinarian(), getVeterinarianAddress(), getVeterinarianPhone(),
        isHouseTrained(),
        isTherapyOrServiceAnimal()
    )

    /**
     * Maps the spinner position to its array entry. For example, position 3 returns species[3],
     * while position 0 or a position with no selection returns an empty string.
     */
    fun getSpecies(): String {
        val spinner = view.findViewById<Spinner>(R.id.petFormSpecie)

        return when (spinner.selectedItemPosition) {
            1, 2, 3, 4 -> species.get(spinner.selectedItemPosition)
            else -> ""
        }
    }

    fun isTherapyOrServiceAnimal(): Boolean =
        view.findViewById<Switch>(R.id.petFormTherapyOrServiceAnimalSwitch).isChecked

    /**
     * All three veterinarian getters return an empty string while the switch is off, even if text
     * was typed earlier.
     */
    fun getVeterinarian(): String =
        if (hasEmergencyContact()) ViewUtils.getText(view.findViewById<EditText>(R.id.petFormVeterinarian)) else ""

    fun getVeterinarianAddress(): String =
        if (hasEmergencyContact()) ViewUtils.getText(view.findViewById<EditText>(R.id.petFormVeterinarianAddress)) else ""

    fun getVeterinarianPhone(): String =
        if (hasEmergencyContact()) ViewUtils.getText(view.findViewById<EditText>(R.id.petFormVeterinarianPhone)) else ""

    /**
     * Blank text, a decimal such as "12.5", or a number beyond the Int range all give null through
     * toIntOrNull.
     */
    fun getWeight(): Int? =
        ViewUtils.getText(view.findViewById<TextInputEditText>(R.id.petFormWeight))
            .toIntOrNull()

}
