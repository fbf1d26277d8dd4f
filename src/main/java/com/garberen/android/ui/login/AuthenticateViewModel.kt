/*
 * Drives the sign-in flow as a small state machine published through viewState. Each submit method
 * rejects blank input locally, calls Repository, and emits the next step when the reply comes.
 * emit sets shouldTransition only when the step changes. A verified phone with no resident goes to
 * MORE_INFO_ENTRY, a resident with one building is signed in at once, and any other building count
 * goes to PROPERTY_PICKER. The signed-in user and building are written to Application for the rest
 * of the app.
 */
package com.garberen.android.ui.login

import android.app.Activity
import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garberen.android.Application
import com.garberen.android.api.ApiError
import com.garberen.android.api.Repository
import com.garberen.android.api.SignIn
import com.garberen.android.data.model.Building
import com.garberen.android.ui.login.AuthenticateViewState.AuthStep
import com.garberen.android.ui.login.AuthenticateViewState.Error
import com.garberen.android.ui.login.AuthenticateViewState.Error.FieldsRequiredError
import com.garberen.android.ui.login.AuthenticateViewState.Error.NetworkError
import com.garberen.android.ui.login.AuthenticateViewState.Error.NoError
import com.garberen.ascentsouthlakeunion.R
import java.lang.ref.WeakReference

/**
 * buildings is null only in the initial state. Every later emit passes the current list, which
 * stays empty until a sign-in reply arrives.
 */
data class AuthenticateViewState(val step: AuthStep, val shouldTransition: Boolean, val error: Error, val buildings: List<Building>?) {
    enum class AuthStep { PHONE_ENTRY, CODE_ENTRY, MORE_INFO_ENTRY, SIGNED_IN, UNABLE_TO_FIND_USER, EMAIL_LOGIN, PROPERTY_PICKER }

    sealed class Error {
        object NoError : Error()
        object FieldsRequiredError : Error()
        data class NetworkError(val message: String?) : Error()
    }
}

// Screen access for the view model that does not keep the activity alive
class ActivityProvider(activity: Activity) {
    /**
     * A weak reference lets the activity be collected while the view model lives on, and getString
     * then returns null.
     */
    private val activity = WeakReference(activity)

    fun getString(@StringRes id: Int): String? = activity.get()?.getString(id)
}

class AuthViewModelFactory(private val repository: Repository, private val activityProvider: ActivityProvider) :
    ViewModelProvider.Factory {

    /**
     * Returns an AuthenticateViewModel whatever modelClass asks for, so the cast is unchecked and
     * works only when that class is requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = AuthenticateViewModel(repository, activityProvider) as T
}

class AuthenticateViewModel(private val repository: Repository, private val activityProvider: ActivityProvider) : ViewModel() {
    /**
     * Starts at PHONE_ENTRY with no error and null buildings.
     */
    private val state = MutableLiveData(AuthenticateViewState(AuthStep.PHONE_ENTRY, false, NoError, null))
    val viewState: LiveData<AuthenticateViewState> = state

    /**
     * Reads the last emitted step. The !! holds because state is created with a value and emit
     * never clears it.
     */
    private val step get() = state.value!!.step
    /**
     * Saved by submitPhoneNumber and reused by submitCode and submitMoreInfo, so a phone must be
     * submitted first or those send an empty string.
     */
    private var phone = ""
    private var buildings: List<Building> = emptyList()

    private fun emit(step: AuthStep, error: Error = NoError) {
        // shouldTransition compares against the previous step before it is replaced. PHONE_ENTRY
        // to CODE_ENTRY gives true, and an error shown on the same step gives false.
        state.value = AuthenticateViewState(step, step != this.step, error, buildings)
    }

    private fun fail(error: ApiError) =
        emit(step, NetworkError(error.detail ?: activityProvider.getString(R.string.network_error_message)))

    private fun signIn(result: SignIn) {
        buildings = result.buildings
        // No user means the phone is verified but unmatched, so the more-info form comes next. The
        // buildings are still kept for its selector.
        val user = result.user ?: return emit(AuthStep.MORE_INFO_ENTRY)
        Application.getInstance().currentUser = user
        // Exactly one building is chosen automatically, and zero or several buildings go to
        // PROPERTY_PICKER.
        if (buildings.size == 1) selectBuilding(buildings[0].id) else emit(AuthStep.PROPERTY_PICKER)
    }

    fun submitPhoneNumber(phone: String) {
        when {
            phone.isBlank() -> emit(step, FieldsRequiredError)
            // A phone whose digits equal this constant skips the code request and goes to email
            // sign-in. Formatting is ignored, so "000-555-1234" matches too.
            phone.filter(Char::isDigit) == "0005551234" -> emit(AuthStep.EMAIL_LOGIN)
            else -> {
                this.phone = phone
                // The raw input is stored, and Repository strips the non-digits before sending.
                repository.requestCode(phone, { emit(AuthStep.CODE_ENTRY) }, ::fail)
            }
        }
    }

    fun submitCode(code: String) {
        if (code.isBlank()) return emit(step, FieldsRequiredError)
        repository.verifyCode(phone, code, ::signIn, ::fail)
    }

    fun submitMoreInfo(first: String, last: String, email: String, unit: String, buildingId: String?) {
        if (listOf(first, last, email, unit).any { it.isBlank() }) return emit(step, FieldsRequiredError)
        // With no explicit building, a single known building is used. With zero or several
        // buildings the id is null and left out of the request.
        repository.submitMoreInfo(phone, first, last, email, unit, buildingId ?: buildings.singleOrNull()?.id, ::signIn) {
            // 404 means no resident matched the details, and it is shown as its own step instead
            // of as an error message.
            if (it.statusCode == 404) emit(AuthStep.UNABLE_TO_FIND_USER) else fail(it)
        }
    }

    fun submitEmailLogin(email: String, password: String) {
        if (email.isBlank() || password.isBlank()) return emit(step, FieldsRequiredError)
        repository.emailLogin(email, password, ::signIn, ::fail)
    }

    fun selectBuilding(buildingId: String) {
        // first throws NoSuchElementException when the id is not in the last sign-in's buildings,
        // so callers must pass an id from that list.
        Application.getInstance().currentBuilding = buildings.first { it.id == buildingId }
        emit(AuthStep.SIGNED_IN)
    }

    /**
     * Goes back to the start. The saved phone and buildings are kept.
     */
    fun acknowledgeUnableToFindUser() = emit(AuthStep.PHONE_ENTRY)

    fun goBack(): Boolean {
        // Every other step goes straight back to PHONE_ENTRY. false tells the caller that the flow
        // did not handle back.
        if (step == AuthStep.PHONE_ENTRY) return false
        emit(AuthStep.PHONE_ENTRY)
        return true
    }
}
