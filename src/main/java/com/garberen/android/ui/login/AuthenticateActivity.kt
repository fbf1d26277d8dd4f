/*
 * Runs a multi-step sign-in screen whose visible step is decided entirely by the view states that
 * AuthenticateViewModel publishes. observeViewState dispatches on each state's step, shows that
 * step's error row and, when the state asks for it, calls one transitionTo method. Every
 * transitionTo method uses the same order: begin a delayed transition on authContainer, set the
 * colored background's top margin, hide all screens, then re-anchor the background and show one
 * container, so the framework animates from the old layout to the new one. User input flows the
 * other way, through throttled click listeners, editor-action listeners and text watchers that
 * pass typed values to the view model. The status bar switches between white and the primary
 * color, following whether the colored background covers the top edge.
 */
package com.garberen.android.ui.login

import android.animation.LayoutTransition
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.transition.AutoTransition
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.garberen.android.Application
import com.garberen.android.BuildConfig
import com.garberen.android.data.model.Building
import com.garberen.android.ui.home.myunit.HomeScreenActivity
import com.garberen.android.ui.login.AuthenticateViewState.AuthStep
import com.garberen.android.ui.login.AuthenticateViewState.Error.FieldsRequiredError
import com.garberen.android.ui.login.AuthenticateViewState.Error.NetworkError
import com.garberen.android.ui.login.AuthenticateViewState.Error.NoError
import com.garberen.android.util.BaseActivity
import com.garberen.android.util.ColorUtils
import com.garberen.android.util.Logger
import com.garberen.android.util.ThrottledClickListener
import com.garberen.android.util.ViewUtils
import com.garberen.ascentsouthlakeunion.R

import kotlinx.android.synthetic.main.activity_authenticate.*

import kotlin.math.roundToInt

/**
 * Holds only derived colors, a shared animation and one listener reference as state; which screen
 * is showing is read back from the view model's states each time they change.
 */
class AuthenticateActivity : BaseActivity() {
    /**
     * Lazy because resolving a color resource needs the activity's base context, which is not
     * attached yet while property initializers run.
     */
    private val primaryColor by lazy { ContextCompat.getColor(this, R.color.colorPrimary) }

    // Less saturated, brighter variant of the primary color
    private val primaryBackgroundColor by lazy {
        // Receives hue in [0, 360) and saturation and value in [0, 1] from colorToHSV below.
        val hsv = floatArrayOf(0f, 0f, 0f)

        Color.colorToHSV(primaryColor, hsv)

        // Example: a primary with saturation 0.80 and value 0.50 becomes saturation 0.64 and value
        // 0.94, a paler, lighter shade of the same hue used for button backgrounds.
        hsv[1] -= 0.16f
        hsv[2] += 0.44f

        Color.HSVToColor(hsv)
    }

    /**
     * Loaded once and reused by every Next or Sign In button whose step reports an error.
     */
    private val shakeAnimation by lazy {
        AnimationUtils.loadAnimation(this, R.anim.shake)
    }

    override val screenName = "Branded Login"

    /**
     * Reverses clearBackgroundMargin by restoring the initial top margin from the dimension
     * resource, and shows the logo again after transitionToHome or transitionToPropertyPicker has
     * hidden it; only the enter-phone step calls it.
     */
    private fun resetColorBackground() {
        authColorBackground.apply {
            val layoutParams = layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = resources.getDimension(R.dimen.authenticate_color_background_initial_top_margin).roundToInt()
            // Assigning the params back makes the view request a new layout, so the margin change
            // is picked up by any running delayed transition.
            setLayoutParams(layoutParams)
        }
        authColorLogo.visibility = View.VISIBLE
    }

    /**
     * Shows a bottom sheet prefilled with the application's current appName and endpoint; preset
     * buttons only rewrite the endpoint field, and nothing is stored until the positive button
     * runs EndpointDialogListener.
     */
    private fun showEndpointConfigDialog() {
        MaterialDialog(this, BottomSheet(LayoutMode.WRAP_CONTENT)).show {
            title(R.string.endpoint_hax_dialog_title)

            positiveButton(R.string.endpoint_hax_dialog_positive, click = EndpointDialogListener.instance)
            negativeButton(R.string.endpoint_hax_dialog_negative)

            customView(R.layout.dialog_endpoint_hax, scrollable = true)

            // Returns the layout inflated by customView above, so the lookups below find the
            // dialog's own fields.
            val contentView = getCustomView()

            val appNameInput = contentView.findViewById<EditText>(R.id.appNameInput)
            appNameInput.setText(Application.getInstance().appName)

            val endpointInput = contentView.findViewById<EditText>(R.id.endpointInput)
            endpointInput.setText(Application.getInstance().endpoint)

            contentView.findViewById<Button>(R.id.test01Button).setOnClickListener(Test01EndpointClickListener(endpointInput))
            contentView.findViewById<Button>(R.id.test02Button).setOnClickListener(Test02EndpointClickListener(endpointInput))
            contentView.findViewById<Button>(R.id.test03Button).setOnClickListener(Test03EndpointClickListener(endpointInput))
            contentView.findViewById<Button>(R.id.test04Button).setOnClickListener(Test04EndpointClickListener(endpointInput))
            contentView.findViewById<Button>(R.id.test05Button).setOnClickListener(Test05EndpointClickListener(endpointInput))
            contentView.findViewById<Button>(R.id.staging01Button).setOnClickListener(Staging01EndpointClickListener(endpointInput))

            // Empties both fields, so saving right after stores empty strings for both settings.
            contentView.findViewById<Button>(R.id.clearButton).setOnClickListener(ClearEndpointClickListener(appNameInput, endpointInput))
        }
    }

    /**
     * Animates the colored background up to fill the screen, then opens the home screen once that
     * animation ends and closes this activity.
     */
    private fun transitionToHome() {
        // Hidden before the transition begins, so the logo disappears at once instead of fading
        // with the rest.
        authColorLogo.visibility = View.GONE

        val transitionSet = AutoTransition()

        transitionSet.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                super.onTransitionEnd(transition)

                // Runs only after the layout animation finishes, so the background fill is seen
                // before the screen changes.
                startActivity(HomeScreenActivity.createIntent(this@AuthenticateActivity))

                // Suppresses the window animation, since the in-layout animation has already
                // played.
                overridePendingTransition(0, 0)

                // Removes this activity so Back from the home screen does not return to sign-in.
                finish()
            }
        })

        // Must come before the layout changes below: it records the current layout as the start
        // state, and the changes made afterwards become the animated end state.
        TransitionManager.beginDelayedTransition(authContainer, transitionSet)

        clearBackgroundMargin()
        hideAllScreens()

        // Pins the background's top to the container's top and drops its bottom anchor.
        authContainer.connect(authColorBackground.id, ConstraintSet.TOP, authContainer.id, ConstraintSet.TOP)
        authContainer.disconnect(authColorBackground.id, ConstraintSet.BOTTOM)
    }

    /**
     * Bound to this activity's lifecycle, so states arrive only while the activity is at least
     * started, and the observer is removed on destroy.
     */
    private fun observeViewState(viewModel: AuthenticateViewModel) {
        viewModel.viewState.observe(this, Observer { viewState ->
            Logger.info("ViewState: $viewState")

            // A null state carries no step, so nothing is redrawn.
            if (viewState === null) {
                return@Observer
            }

            when (viewState.step) {
                AuthStep.PHONE_ENTRY -> {
                    // The view model sets this flag when the step itself changes; states that only
                    // change the error re-run the error handling below without re-animating or
                    // clearing the inputs.
                    if (viewState.shouldTransition) {
                        transitionToEnterPhone()
                    }

                    // Any error other than NoError shows the error row; a NetworkError's own
                    // message wins over the generic network text when it is not null.
                    if (viewState.error != NoError) {
                        val error = viewState.error

                        if (error is FieldsRequiredError) {
                            authEnterPhoneErrorText.setText(R.string.authenticate_enter_code_error_fields_required)
                        } else if (error is NetworkError) {
                            authEnterPhoneErrorText.text = error.message ?: getString(R.string.network_error_message)
                        }

                        authEnterPhoneError.visibility = View.VISIBLE

                        // Shakes the button that submitted, so the failure is visible even while
                        // the keyboard covers the error row.
                        authEnterPhoneButtonNext.startAnimation(shakeAnimation)
                    } else {
                        // INVISIBLE keeps the row's space on this screen, so the layout does not
                        // jump when an error appears; the code and more-info steps use GONE and
                        // collapse it.
                        authEnterPhoneError.visibility = View.INVISIBLE
                    }
                }
                AuthStep.CODE_ENTRY -> {
                    if (viewState.shouldTransition) {
                        transitionToEnterCode()
                    }

                    if (viewState.error != NoError) {
                        val error = viewState.error

                        if (error is FieldsRequiredError) {
                            authEnterCodeErrorText.setText(R.string.authenticate_enter_code_error_fields_required)
                        } else if (error is NetworkError) {
                            authEnterCodeErrorText.text = error.message ?: getString(R.string.network_error_message)
                        }

                        authEnterCodeError.visibility = View.VISIBLE

                        authEnterCodeButtonNext.startAnimation(shakeAnimation)
                    } else {
                        authEnterCodeError.visibility = View.GONE
                    }
                }
                AuthStep.MORE_INFO_ENTRY -> {
                    if (viewState.shouldTransition) {
                        // The building list may be null here; transitionToMoreInfo treats null as
                        // empty.
                        transitionToMoreInfo(viewState.buildings)
                    }

                    if (viewState.error != NoError) {
                        val error = viewState.error

                        if (error is FieldsRequiredError) {
                            authEnterMoreInfoErrorText.setText(R.string.authenticate_more_info_error_fields_required)
                        } else if (error is NetworkError) {
                            authEnterMoreInfoErrorText.text = error.message ?: getString(R.string.network_error_message)
                        }

                        authEnterMoreInfoError.visibility = View.VISIBLE

                        authEnterMoreInfoButtonNext.startAnimation(shakeAnimation)
                    } else {
                        authEnterMoreInfoError.visibility = View.GONE
                    }
                }
                // Runs whether or not shouldTransition is set, so any state at this step starts
                // the exit to the home screen.
                AuthStep.SIGNED_IN -> {
                    transitionToHome()
                }
                AuthStep.UNABLE_TO_FIND_USER -> {
                    if (viewState.shouldTransition) {
                        transitionToUnableToFindUser()
                    }
                }
                AuthStep.EMAIL_LOGIN -> {
                    if (viewState.shouldTransition) {
                        transitionToEmailLogin()
                    }

                    if (viewState.error != NoError) {
                        val error = viewState.error

                        if (error is FieldsRequiredError) {
                            authEmailLoginErrorText.setText(R.string.authenticate_email_login_error_fields_required)
                        } else if (error is NetworkError) {
                            authEmailLoginErrorText.text = error.message ?: getString(R.string.network_error_message)
                        }

                        authEmailLoginError.visibility = View.VISIBLE

                        authEmailLoginButtonSignIn.startAnimation(shakeAnimation)
                    } else {
                        authEmailLoginError.visibility = View.INVISIBLE
                    }
                }
                AuthStep.PROPERTY_PICKER -> {
                    // This step builds one button per building, so a state without a list fails
                    // fast instead of showing an empty picker.
                    val buildings = viewState.buildings ?: throw IllegalArgumentException("Available buildings must not be null in this view state")

                    if (viewState.shouldTransition) {
                        transitionToPropertyPicker(buildings)
                    }

                    if (viewState.error != NoError) {
                        val error = viewState.error

                        // Only NetworkError sets text here; any other error type shows the row
                        // with whatever text it last held.
                        if (error is NetworkError) {
                            authPropertyPickerErrorText.text = error.message ?: getString(R.string.network_error_message)
                        }

                        authPropertyPickerError.visibility = View.VISIBLE
                    } else {
                        authPropertyPickerError.visibility = View.INVISIBLE
                    }
                }
            }
        })
    }

    /**
     * Tints every header, error row, button and input from the primary color, so the screen
     * follows the brand color; it runs once in onCreate before any state arrives.
     */
    private fun applyThemeColors() {
        // Text drawn over the primary background uses the contrast color for the primary, while
        // button text uses the contrast color for the lighter button background.
        val contrastColor = ColorUtils.contrastColor(primaryColor)
        val contrastBackgroundColor = ColorUtils.contrastColor(primaryBackgroundColor)

        listOf(
                authEnterPhoneHeader,
                authEnterPhoneErrorText,
                authEnterPhoneSubheader,
                authEnterCodeHeader,
                authEnterCodeSubheader,
                authEnterMoreInfoHeader,
                authEnterMoreInfoSubheader,
                authUnableToFindUserHeader,
                authUnableToFindUserSubheader,
                authEnterMoreInfoErrorText,
                authEmailLoginHeader,
                authEmailLoginErrorText,
                authPropertyPickerHeader,
                authPropertyPickerSubheader,
                authPropertyPickerErrorText
        ).forEach { it.setTextColor(contrastColor) }

        val contrastColorTint = ColorStateList.valueOf(contrastColor)

        listOf(
                authEnterPhoneErrorIcon,
                authEnterMoreInfoErrorIcon,
                authEmailLoginErrorIcon,
                authPropertyPickerErrorIcon
        ).forEach { it.imageTintList = contrastColorTint }

        listOf(
                authEnterPhoneButtonNext,
                authEnterCodeButtonNext,
                authEnterMoreInfoButtonNext,
                authUnableToFindUserButtonOk,
                authEmailLoginButtonSignIn
        ).forEach {
            // Buttons sit on the lighter variant, so their text takes contrastBackgroundColor
            // rather than contrastColor.
            it.setBackgroundColor(primaryBackgroundColor)
            it.setTextColor(contrastBackgroundColor)
        }

        authEmailLoginButtonEndpointConfig.setTextColor(contrastColor)
        authEnterPhoneTroubleLoggingIn.setTextColor(contrastColor)

        val inputTextColor = ColorStateList.valueOf(contrastColor)

        listOf(
                authEnterPhoneInput,
                authEnterMoreInfoFirstName,
                authEnterMoreInfoLastName,
                authEnterMoreInfoEmail,
                authEnterMoreInfoUnitNumber,
                authEmailLoginEmail,
                authEmailLoginPassword
        ).forEach {
            it.setTextColor(contrastColor)
            it.setHintTextColor(contrastColor)
            // Tints the input's background drawable, such as its underline, to match the text
            // color.
            ViewCompat.setBackgroundTintList(it, inputTextColor)

            it.styleInput()

            // The textCursorDrawable setter exists only from API 29, so older devices keep the
            // theme's cursor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cursor = ContextCompat.getDrawable(this, R.drawable.cursor)

                // getDrawable can return null; the null-safe call then leaves the cursor unset.
                cursor?.setTint(contrastColor)

                it.textCursorDrawable = cursor
            }
        }

        // Both of these custom views take one color and apply it internally.
        authEnterMoreInfoBuildingSelect.setColor(contrastColor)

        authEnterCodeInput.setColor(contrastColor)
    }

    /**
     * Plays three phases in sequence: fade out the phone and more-info screens, move the colored
     * background's bounds, then fade in the code screen while its Next button slides in from the
     * right.
     */
    private fun transitionToEnterCode() {
        TransitionManager.beginDelayedTransition(authContainer, TransitionSet().also {
            it.addTransition(TransitionSet().also {
                it.addTransition(Fade().addTarget(authEnterPhoneContainer))
                it.addTransition(Fade().addTarget(authEnterMoreInfoContainer))
            })

            it.addTransition(ChangeBounds()
                    .setInterpolator(DecelerateInterpolator())
                    .addTarget(authColorBackground)
                    .addListener(object : TransitionListenerAdapter() {
                        override fun onTransitionEnd(transition: Transition) {
                            super.onTransitionEnd(transition)

                            // Fires when the background has finished moving, at which point it
                            // covers the status bar area, so the bar switches to the primary
                            // color.
                            applyPrimaryStatusBar()
                        }
                    })
            )

            it.addTransition(TransitionSet().also {
                it.addTransition(Fade().addTarget(authEnterCodeContainer))
                it.addTransition(TransitionSet().also {
                    it.addTransition(Slide(Gravity.RIGHT))
                    it.addTransition(Fade())
                    it.addTarget(authEnterCodeButtonNext)
                })

                // The code container fade and the button slide play at the same time within the
                // last phase.
                it.setOrdering(TransitionSet.ORDERING_TOGETHER)
            })

            it.setOrdering(TransitionSet.ORDERING_SEQUENTIAL)

            it.addListener(object : TransitionListenerAdapter() {
                override fun onTransitionEnd(transition: Transition) {
                    super.onTransitionEnd(transition)

                    // Set on the outer set, so the keyboard opens only after all three phases have
                    // finished.
                    ViewUtils.showKeyboard(authEnterCodeInput)
                }
            })
        })

        clearBackgroundMargin()
        hideAllScreens()

        // Stretches the background's bottom edge down to the code container's bottom, so the code
        // screen sits on the colored area.
        authContainer.connect(authColorBackground.id, ConstraintSet.BOTTOM, authEnterCodeContainer.id, ConstraintSet.BOTTOM)

        authEnterCodeContainer.visibility = View.VISIBLE
        // The Next button is a separate view outside the container and needs its own visibility,
        // which hideAllScreens also resets.
        authEnterCodeButtonNext.visibility = View.VISIBLE

        // Clears any earlier code each time this step is entered, for example after going back and
        // resending.
        authEnterCodeInput.setText(null)
    }

    /**
     * Shows the email and password form over a background stretched to the container's bottom,
     * with both fields emptied on each entry.
     */
    private fun transitionToEmailLogin() {
        TransitionManager.beginDelayedTransition(authContainer, AutoTransition().also {
            it.addListener(object : TransitionListenerAdapter() {
                override fun onTransitionEnd(transition: Transition) {
                    super.onTransitionEnd(transition)

                    applyPrimaryStatusBar()
                }
            })
        })

        clearBackgroundMargin()
        hideAllScreens()

        authEmailLoginContainer.visibility = View.VISIBLE

        authContainer.connect(authColorBackground.id, ConstraintSet.BOTTOM, authContainer.id, ConstraintSet.BOTTOM)

        authEmailLoginEmail.setText(null)
        authEmailLoginPassword.setText(null)
    }

    /**
     * Shows the more-info form; the building selector appears only when there is a real choice.
     */
    private fun transitionToMoreInfo(buildings: List<Building>?) {
        authEnterMoreInfoBuildingSelect.run {
            // Example: a list with 1 building or a null list hides the selector, while 2 or more
            // show it.
            visibility = if (buildings === null || buildings.size <= 1) View.GONE else View.VISIBLE
        }

        // Runs before the delayed transition begins, so the selector's contents and visibility are
        // already in place when the start state is captured.
        authEnterMoreInfoBuildingSelect.setBuildings(buildings ?: emptyList())

        authEnterMoreInfoBuildingSelect.refresh()

        TransitionManager.beginDelayedTransition(authContainer, AutoTransition().also {
            it.addListener(object : TransitionListenerAdapter() {
                override fun onTransitionEnd(transition: Transition) {
                    super.onTransitionEnd(transition)

                    // The keyboard opens on the first name field only after the layout has
                    // settled.
                    authEnterMoreInfoFirstName.apply {
                        ViewUtils.showKeyboard(this)
                    }

                    applyPrimaryStatusBar()
                }
            })
        })

        clearBackgroundMargin()
        hideAllScreens()

        authContainer.connect(authColorBackground.id, ConstraintSet.BOTTOM, authContainer.id, ConstraintSet.BOTTOM)

        authEnterMoreInfoContainer.visibility = View.VISIBLE

        // All four fields are emptied on each entry into this step.
        authEnterMoreInfoFirstName.setText(null)
        authEnterMoreInfoLastName.setText(null)
        authEnterMoreInfoEmail.setText(null)
        authEnterMoreInfoUnitNumber.setText(null)
    }

    /**
     * Reverses the other transitions in sequence: fade out every other screen while the code
     * button slides away, then move the background back to its initial position, then fade in the
     * phone screen.
     */
    private fun transitionToEnterPhone() {
        val transition = TransitionSet().also {
            it.addTransition(TransitionSet().also {
                it.addTransition(Fade()
                        .addTarget(authEnterMoreInfoContainer)
                        .addTarget(authUnableToFindUserContainer)
                        .addTarget(authEnterCodeContainer)
                        .addTarget(authEmailLoginContainer)
                )

                it.addTransition(TransitionSet().also {
                    it.addTransition(Slide(Gravity.RIGHT))
                    it.addTransition(Fade())
                    it.addTarget(authEnterCodeButtonNext)
                })

                it.setOrdering(TransitionSet.ORDERING_TOGETHER)
            })

            it.addTransition(ChangeBounds()
                    .setInterpolator(DecelerateInterpolator())
                    .addTarget(authColorBackground)
                    .addListener(object : TransitionListenerAdapter() {
                        override fun onTransitionStart(transition: Transition) {
                            super.onTransitionStart(transition)

                            // Switches at the start of the move rather than the end, because the
                            // background is leaving the top edge and white shows there at once.
                            setWhiteStatusBar()
                        }
                    })
            )

            it.addTransition(TransitionSet().also {
                it.addTransition(Fade().addTarget(authEnterPhoneContainer))
            })

            it.setOrdering(TransitionSet.ORDERING_SEQUENTIAL)
        }

        TransitionManager.beginDelayedTransition(authContainer, transition)

        hideAllScreens()
        // Restores the top margin and the logo after hiding the screens; both changes fall after
        // beginDelayedTransition, so they animate.
        resetColorBackground()

        authEnterPhoneContainer.visibility = View.VISIBLE
        authContainer.connect(authColorBackground.id, ConstraintSet.BOTTOM, authContainer.id, ConstraintSet.BOTTOM)

        // Clears the phone number each time this step is entered.
        authEnterPhoneInput.setText(null)
    }

    /**
     * Rebuilds one button per building and shows them over a background that ends at the picker's
     * bottom.
     */
    private fun transitionToPropertyPicker(availableBuildings: List<Building>) {
        // Drops buttons from any earlier visit, so entering this step again does not duplicate
        // them.
        authPropertyPickerButtonContainer.removeAllViews()

        val buttonContrastTextColor = ColorUtils.contrastColor(primaryBackgroundColor)

        availableBuildings.forEach { building ->
            (layoutInflater.inflate(R.layout.content_authenticate_property_picker_button, authPropertyPickerButtonContainer, false) as Button).apply {
                // The building id stored here is read back in BuildingButtonClickListener, which
                // casts it to String.
                tag = building.id
                text = building.name
                setBackgroundColor(primaryBackgroundColor)
                setTextColor(buttonContrastTextColor)
                // Requires bindInputListeners to have run first, because this lateinit field is
                // assigned there.
                setOnClickListener(onBuildingButtonClickListener)
            }.also(authPropertyPickerButtonContainer::addView)
        }

        TransitionManager.beginDelayedTransition(authContainer, AutoTransition().also {
            it.addListener(object : TransitionListenerAdapter() {
                override fun onTransitionStart(transition: Transition) {
                    super.onTransitionStart(transition)

                    // Hidden at the start so the logo does not overlap the buttons while they fade
                    // in.
                    authColorLogo.visibility = View.GONE
                }

                override fun onTransitionEnd(transition: Transition) {
                    super.onTransitionEnd(transition)

                    applyPrimaryStatusBar()
                }
            })
        })

        clearBackgroundMargin()
        hideAllScreens()

        authContainer.connect(authColorBackground.id, ConstraintSet.BOTTOM, authPropertyPickerContainer.id, ConstraintSet.BOTTOM)

        authPropertyPickerContainer.visibility = View.VISIBLE
        authPropertyPickerButtonContainer.visibility = View.VISIBLE
    }

    /**
     * Shows the screen for a user who could not be found, with the background stretched to the
     * container's bottom.
     */
    private fun transitionToUnableToFindUser() {
        TransitionManager.beginDelayedTransition(authContainer, AutoTransition().also {
            it.addListener(object : TransitionListenerAdapter() {
                override fun onTransitionEnd(transition: Transition) {
                    super.onTransitionEnd(transition)

                    applyPrimaryStatusBar()
                }
            })
        })

        clearBackgroundMargin()
        hideAllScreens()

        authContainer.connect(authColorBackground.id, ConstraintSet.BOTTOM, authContainer.id, ConstraintSet.BOTTOM)

        authUnableToFindUserContainer.visibility = View.VISIBLE
    }

    /**
     * Moves the colored background up flush with the top of the container; inside a delayed
     * transition, the move animates.
     */
    private fun clearBackgroundMargin() {
        authColorBackground.apply {
            val layoutParams = layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = 0
            setLayoutParams(layoutParams)
        }
    }

    /**
     * Resets every step's views to GONE, including the loose code Next button, the code error row
     * and the picker's button container, so each transition then shows exactly what it needs.
     */
    private fun hideAllScreens() {
        authEnterPhoneContainer.visibility = View.GONE

        authEnterCodeContainer.visibility = View.GONE
        authEnterCodeButtonNext.visibility = View.GONE
        authEnterCodeError.visibility = View.GONE

        authEnterMoreInfoContainer.visibility = View.GONE

        authUnableToFindUserContainer.visibility = View.GONE

        authEmailLoginContainer.visibility = View.GONE

        authPropertyPickerContainer.visibility = View.GONE
        authPropertyPickerButtonContainer.visibility = View.GONE
    }

    /**
     * Below API 23, light status bar icons are not supported, so the bar keeps the color set in
     * onCreate.
     */
    private fun applyPrimaryStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = primaryColor

            // When white text is the contrast for the primary, the status bar icons must also be
            // light, so the light-status-bar flag is cleared.
            if (ColorUtils.contrastColor(primaryColor) == Color.WHITE) {
                val decorView = window.decorView

                // Clears only that one bit with and/inv, keeping the other UI visibility flags.
                decorView.systemUiVisibility = decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    /**
     * A white bar needs dark icons, so the light-status-bar flag is set with or.
     */
    private fun setWhiteStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = Color.WHITE

            val decorView = window.decorView

            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * Assigned at the end of bindInputListeners and used by each property-picker button; using it
     * before that assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var onBuildingButtonClickListener: View.OnClickListener

    /**
     * Wires every input on every step to the view model once; the listeners stay attached for the
     * activity's life, while the screens only change visibility.
     */
    private fun bindInputListeners(viewModel: AuthenticateViewModel) {
        // Formats digits as a phone number as they are typed; the raw text, formatting included,
        // is what gets submitted.
        authEnterPhoneInput.addTextChangedListener(PhoneNumberFormattingTextWatcher())
        authEnterPhoneInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Typing hides the error, while clearing the field leaves any error showing.
                if ((s?.length ?: 0) > 0) {
                    authEnterPhoneError.visibility = View.INVISIBLE
                }
            }
        })
        // The first focus on the phone field lifts the background to the top and recolors the
        // status bar, giving room for the keyboard.
        authEnterPhoneInput.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {
                    TransitionManager.beginDelayedTransition(authContainer, AutoTransition().also {
                        it.addListener(object : TransitionListenerAdapter() {
                            override fun onTransitionEnd(transition: Transition) {
                                super.onTransitionEnd(transition)

                                applyPrimaryStatusBar()
                            }
                        })
                    })

                    clearBackgroundMargin()
                }
            }
        })

        // Shared by the Next button and the keyboard action, so both paths hide the keyboard and
        // submit the same text.
        val onPhoneSubmit = {
            authEnterPhoneInput.run {
                ViewUtils.hideKeyboard(this)
            }

            viewModel.submitPhoneNumber(authEnterPhoneInput.text.toString())
            Unit
        }

        // The Next button throttles with a 500 ms interval between clicks, which keeps quick
        // repeat taps from submitting twice.
        authEnterPhoneButtonNext.setOnClickListener(PhoneNextClickListener(
                500L,
                500L,
                onPhoneSubmit
        ))

        authEnterPhoneInput.setOnEditorActionListener(PhoneEditorActionListener(onPhoneSubmit))

        authEnterPhoneTroubleLoggingIn.setOnClickListener(TroubleLoggingClickListener(
                500L,
                500L,
                this
        ))

        // One handler for all four more-info fields: typing into any of them hides the shared
        // error row.
        val onMoreInfoTextChanged = { s: Editable? ->
            if ((s?.length ?: 0) > 0) {
                authEnterMoreInfoError.visibility = View.GONE
            }
        }

        authEnterMoreInfoFirstName.addTextChangedListener(MoreInfoFirstNameWatcher(onMoreInfoTextChanged))
        authEnterMoreInfoLastName.addTextChangedListener(MoreInfoLastNameWatcher(onMoreInfoTextChanged))
        authEnterMoreInfoEmail.addTextChangedListener(MoreInfoEmailWatcher(onMoreInfoTextChanged))
        authEnterMoreInfoUnitNumber.addTextChangedListener(MoreInfoUnitNumberWatcher(onMoreInfoTextChanged))

        // Hides the keyboard from whichever field has focus, since the submit can come from the
        // button or from the last field's action.
        val onMoreInfoSubmit = {
            currentFocus?.run {
                ViewUtils.hideKeyboard(this)
            }

            val firstName = authEnterMoreInfoFirstName.text.toString()
            val lastName = authEnterMoreInfoLastName.text.toString()
            val email = authEnterMoreInfoEmail.text.toString()
            val unitNumber = authEnterMoreInfoUnitNumber.text.toString()
            val buildingId = authEnterMoreInfoBuildingSelect.selectedBuildingId

            viewModel.submitMoreInfo(firstName, lastName, email, unitNumber, buildingId)

            Unit
        }

        authEnterMoreInfoButtonNext.setOnClickListener(MoreInfoNextClickListener(
                500L,
                500L,
                onMoreInfoSubmit
        ))

        authEnterMoreInfoUnitNumber.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // When the building selector is visible, returning false lets the default Next
                // action move focus on to it; otherwise the unit number field is the last input
                // and submits the form.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (authEnterMoreInfoBuildingSelect.visibility == View.VISIBLE) {
                        return false
                    }

                    onMoreInfoSubmit()

                    return true
                }

                return false
            }
        })

        // LayoutTransition leaves size-change animation off by default; this turns it on so the
        // form resizes smoothly when the building selector or error row appears or disappears.
        authEnterMoreInfoContainer.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)

        authEnterCodeInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if ((s?.length ?: 0) > 0) {
                    // GONE collapses the code error row as soon as anything is typed.
                    authEnterCodeError.visibility = View.GONE
                }
            }
        })

        val onCodeSubmit = {
            authEnterCodeInput.run {
                ViewUtils.hideKeyboard(this)
            }

            viewModel.submitCode(authEnterCodeInput.text.toString())

            Unit
        }

        authEnterCodeButtonNext.setOnClickListener(CodeNextClickListener(
                500L,
                500L,
                onCodeSubmit
        ))

        authEnterCodeInput.setOnEditorActionListener(CodeEditorActionListener(onCodeSubmit))

        // The OK button reports that the user has seen the unable-to-find-user screen; what
        // follows is decided by the view model's next state.
        authUnableToFindUserButtonOk.setOnClickListener(UnableToFindUserOkClickListener(
                500L,
                500L,
                viewModel
        ))

        val onEmailLoginSubmit = {
            val email = authEmailLoginEmail.text.toString()
            val password = authEmailLoginPassword.text.toString()

            viewModel.submitEmailLogin(email, password)

            Unit
        }

        authEmailLoginButtonSignIn.setOnClickListener(EmailSignInClickListener(
                500L,
                500L,
                onEmailLoginSubmit
        ))

        // Only the password field submits from the keyboard; the email field uses its default
        // action.
        authEmailLoginPassword.setOnEditorActionListener(EmailPasswordEditorActionListener(onEmailLoginSubmit))

        authEmailLoginButtonEndpointConfig.setOnClickListener(EmailEndpointConfigClickListener(
                500L,
                500L,
                this
        ))

        onBuildingButtonClickListener = BuildingButtonClickListener(viewModel)
    }

    /**
     * Sets up views, colors and listeners before observing, so the first state received finds
     * every listener already bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authenticate)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView

            // Assigns rather than adds the flag, replacing any other UI visibility flags with the
            // light status bar alone so icons read on the white bar.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.WHITE
        } else {
            // Before API 23, icons cannot be darkened, so a black bar keeps the light icons
            // visible.
            window.statusBarColor = Color.BLACK
        }

        applyThemeColors()

        val activityProvider = ActivityProvider(this)
        val viewModelFactory = AuthViewModelFactory(repository(), activityProvider)
        // The provider returns the same view model across configuration changes, so the current
        // step survives rotation.
        val viewModel = ViewModelProviders.of(this, viewModelFactory)[AuthenticateViewModel::class.java]

        bindInputListeners(viewModel)

        observeViewState(viewModel)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // goBack returns false when there is no earlier step to go back to; the activity
                // then closes.
                if (!viewModel.goBack()) {
                    finish()
                }
            }
        })

        // A build flag prefills the phone field with a fixed number; release behavior depends on
        // that flag's value.
        if (BuildConfig.AUTO_ENTER_SECRET_LOGIN_PHONE_NUMBER) {
            authEnterPhoneInput.setText("0005551234")
        }
    }

    /**
     * Shows a dialog built from a custom layout, closed by its OK button.
     */
    private fun showContactSupportDialog() {
        val dialog = MaterialDialog(this)
        dialog.apply {
            customView(R.layout.contact_support_dialog)
            positiveButton(R.string.ok, click = ContactSupportOkListener(dialog))
            show()
            findViewById<TextView>(R.id.contactSupportTv).apply {
                // Makes links in the support text respond to taps.
                movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }

    // listeners ----------------------------------------------------------

    private open class SubmitClickListener(interval: Long, private val onSubmit: () -> Unit) : ThrottledClickListener(interval) {
        /**
         * Runs the submit lambda only when ThrottledClickListener lets a click through at the
         * given interval.
         */
        override fun onThrottledClick(v: View) = onSubmit()
    }

    private class PhoneNextClickListener(delay: Long, interval: Long, onSubmit: () -> Unit) : SubmitClickListener(interval, onSubmit)
    private class CodeNextClickListener(delay: Long, interval: Long, onSubmit: () -> Unit) : SubmitClickListener(interval, onSubmit)
    private class MoreInfoNextClickListener(delay: Long, interval: Long, onSubmit: () -> Unit) : SubmitClickListener(interval, onSubmit)
    private class EmailSignInClickListener(delay: Long, interval: Long, onSubmit: () -> Unit) : SubmitClickListener(interval, onSubmit)

    /**
     * The delay argument is accepted but only the interval reaches ThrottledClickListener.
     */
    private class TroubleLoggingClickListener(delay: Long, interval: Long, private val activity: AuthenticateActivity) :
        ThrottledClickListener(interval) {
        override fun onThrottledClick(v: View) = activity.showContactSupportDialog()
    }

    private class EmailEndpointConfigClickListener(delay: Long, interval: Long, private val activity: AuthenticateActivity) :
        ThrottledClickListener(interval) {
        override fun onThrottledClick(v: View) = activity.showEndpointConfigDialog()
    }

    private class UnableToFindUserOkClickListener(delay: Long, interval: Long, private val viewModel: AuthenticateViewModel) :
        ThrottledClickListener(interval) {
        override fun onThrottledClick(v: View) = viewModel.acknowledgeUnableToFindUser()
    }

    private class BuildingButtonClickListener(private val viewModel: AuthenticateViewModel) : View.OnClickListener {
        /**
         * Reads back the building id stored in the button's tag and passes it to the view model.
         */
        override fun onClick(v: View) = viewModel.selectBuilding(v.tag as String)
    }

    // A hardware Enter reports both key down and up; only one of them submits.
    private open class SubmitEditorActionListener(private val onSubmit: () -> Unit) : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            // Soft keyboard actions pass a null event, which is not ACTION_DOWN, so they submit
            // once.
            if (event?.action != KeyEvent.ACTION_DOWN) onSubmit()
            // Always reports the action as handled, so the editor's default action does not also
            // run.
            return true
        }
    }

    private class PhoneEditorActionListener(onSubmit: () -> Unit) : SubmitEditorActionListener(onSubmit)
    private class CodeEditorActionListener(onSubmit: () -> Unit) : SubmitEditorActionListener(onSubmit)
    private class EmailPasswordEditorActionListener(onSubmit: () -> Unit) : SubmitEditorActionListener(onSubmit)

    /**
     * Forwards only afterTextChanged to the shared lambda; the other two callbacks do nothing.
     */
    private open class MoreInfoWatcher(private val onChanged: (Editable?) -> Unit) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = onChanged(s)
    }

    private class MoreInfoFirstNameWatcher(onChanged: (Editable?) -> Unit) : MoreInfoWatcher(onChanged)
    private class MoreInfoLastNameWatcher(onChanged: (Editable?) -> Unit) : MoreInfoWatcher(onChanged)
    private class MoreInfoEmailWatcher(onChanged: (Editable?) -> Unit) : MoreInfoWatcher(onChanged)
    private class MoreInfoUnitNumberWatcher(onChanged: (Editable?) -> Unit) : MoreInfoWatcher(onChanged)

    private object EndpointDialogListener {
        /**
         * Runs on the positive button and copies both dialog fields into the application settings
         * as typed, including empty text.
         */
        val instance: (MaterialDialog) -> Unit = { dialog ->
            val view = dialog.getCustomView()
            Application.getInstance().appName = view.findViewById<EditText>(R.id.appNameInput).text.toString()
            Application.getInstance().endpoint = view.findViewById<EditText>(R.id.endpointInput).text.toString()
        }
    }

    private open class EndpointPresetClickListener(private val input: EditText, @StringRes private val preset: Int) : View.OnClickListener {
        /**
         * Fills the endpoint field from a string resource; the user still has to save for it to
         * take effect.
         */
        override fun onClick(v: View) = input.setText(preset)
    }

    private class Test01EndpointClickListener(input: EditText) : EndpointPresetClickListener(input, R.string.endpoint_preset_test01)
    private class Test02EndpointClickListener(input: EditText) : EndpointPresetClickListener(input, R.string.endpoint_preset_test02)
    private class Test03EndpointClickListener(input: EditText) : EndpointPresetClickListener(input, R.string.endpoint_preset_test03)
    private class Test04EndpointClickListener(input: EditText) : EndpointPresetClickListener(input, R.string.endpoint_preset_test04)
    private class Test05EndpointClickListener(input: EditText) : EndpointPresetClickListener(input, R.string.endpoint_preset_test05)
    private class Staging01EndpointClickListener(input: EditText) : EndpointPresetClickListener(input, R.string.endpoint_preset_staging01)

    private class ClearEndpointClickListener(private val appNameInput: EditText, private val endpointInput: EditText) : View.OnClickListener {
        override fun onClick(v: View) {
            appNameInput.text.clear()
            endpointInput.text.clear()
        }
    }

    private class ContactSupportOkListener(private val dialog: MaterialDialog) : (MaterialDialog) -> Unit {
        /**
         * Dismisses the dialog captured at construction, which showContactSupportDialog passes as
         * the same dialog that invokes this.
         */
        override fun invoke(d: MaterialDialog) = dialog.dismiss()
    }

    companion object {
        /**
         * Static for Java callers; other screens use this to open sign-in.
         */
        @JvmStatic
        fun createIntent(context: Context) = Intent(context, AuthenticateActivity::class.java)
    }
}
