/*
 * Shows the signed-in user's name, email, phone and avatar, and wires each settings card to a
 * throttled listener. Each listener opens another activity, shows a web page in a shared dialog,
 * or signs out. The web dialog is built lazily and reused for both the terms and privacy URLs.
 * Coming back from the photo screen with request code 332 rebinds the user info, so a new avatar
 * shows at once. Hidden tap and long-press counts on the user block clear the cache or set a theme
 * color override, and the override recreates the activity.
 */
package com.garberen.android.ui.home.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.color.colorChooser
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.appbar.AppBarLayout
import com.garberen.android.Application
import com.garberen.android.common.base.BaseActivity
import com.garberen.android.ui.settings.ChangePhotoActivity
import com.garberen.android.ui.settings.CreateFeedbackActivity
import com.garberen.android.ui.settings.NotificationSettingsActivity
import com.garberen.android.util.ImageLoader
import com.garberen.android.util.ThrottledClickListener
import com.garberen.android.util.ViewUtils
import com.garberen.ascentsouthlakeunion.R

class SettingsActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun intentFor(context: Context, @StringRes messageResId: Int? = null): Intent {
            val intent = Intent(context, SettingsActivity::class.java)
            if (messageResId != null) {
                // The string is resolved here with the caller's context, so the receiver gets
                // finished text rather than a resource id.
                intent.putExtra("md.extras.snackbar_message", context.getString(messageResId))
            }

            return intent
        }
    }

    /**
     * Both counters are instance fields, so they restart at zero whenever the activity is
     * recreated, including after a color override.
     */
    private var clickCount = 0
    private var longClickCount = 0

    /**
     * Created on first access and then shared by every web page shown from this screen.
     */
    private val dialog: MaterialDialog by lazy {
        MaterialDialog(this).apply {
            customView(R.layout.dialog_webview)
        }
    }

    override val title: String
        get() {
            return "Settings"
        }

    override fun getSnackbarContainer(): ViewGroup {
        return findViewById(R.id.settingsContainer)
    }

    // startActivityForResult() methods -----------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 332 matches the request code sent by ChangePhotoClickListener; the result code is not
        // checked, so the user info is rebound even when the photo screen is cancelled.
        when (requestCode) {
            332 -> this.bindUserInfo()
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // click listeners ----------------------------------------------------

    private class ChangePhotoClickListener(delay: Long, interval: Long, private val activity: SettingsActivity) :
        ThrottledClickListener(interval) {

        /**
         * Started for a result so that onActivityResult can refresh the avatar and contact fields
         * when the photo screen closes.
         */
        override fun onThrottledClick(v: View) {
            val intent = Intent(activity, ChangePhotoActivity::class.java)
            activity.startActivityForResult(intent, 332)
        }
    }

    private class NotificationSettingsClickListener(delay: Long,
                                                    interval: Long,
                                                    private val activity: SettingsActivity) :
        ThrottledClickListener(interval) {

        /**
         * A plain start with no result, since nothing on this screen depends on what happens
         * there.
         */
        override fun onThrottledClick(v: View) {
            val intent = Intent(activity, NotificationSettingsActivity::class.java)
            activity.startActivity(intent)
        }
    }

    private class FeedbackClickListener(delay: Long, interval: Long, private val activity: SettingsActivity) :
        ThrottledClickListener(interval) {

        override fun onThrottledClick(v: View) {
            val intent = Intent(activity, CreateFeedbackActivity::class.java)
            activity.startActivity(intent)
        }
    }

    private class TermsOfServiceClickListener(delay: Long, interval: Long, private val activity: SettingsActivity) :
        ThrottledClickListener(interval) {

        override fun onThrottledClick(v: View) {
            // The URL comes from a string resource and loads in the shared web dialog instead of a
            // new activity.
            val url = activity.getString(R.string.config_url_terms_of_service)
            activity.showWebDialog(url)
        }
    }

    private class PrivacyPolicyClickListener(delay: Long, interval: Long, private val activity: SettingsActivity) :
        ThrottledClickListener(interval) {

        override fun onThrottledClick(v: View) {
            val url = activity.getString(R.string.config_url_privacy_policy)
            activity.showWebDialog(url)
        }
    }

    private class SignOutClickListener(delay: Long, interval: Long) :
        ThrottledClickListener(interval) {

        /**
         * Sign-out goes through the application singleton; this listener neither finishes nor
         * navigates away from the activity itself.
         */
        override fun onThrottledClick(v: View) {
            Application.getInstance().signOut()
        }
    }

    // on create ----------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        this.bindUserInfo()

        // every 7th tap clears the cache directory
        findViewById<ConstraintLayout>(R.id.settingsUserInfoLayout).setOnClickListener {
            clickCount += 1
            // Example: taps 1 through 6 only count, tap 7 gives 7 % 7 == 0 and clears the cache,
            // and tap 14 clears it again.
            if (clickCount % 7 == 0) {
                Application.getInstance().clearCache()
                ViewUtils.showMessage(this, "Cleared the cache directory.")
            }
        }

        // every 3rd long press opens the override color chooser
        findViewById<ConstraintLayout>(R.id.settingsUserInfoLayout).setOnLongClickListener {
            longClickCount += 1
            // Example: long presses 3, 6 and 9 open the chooser, and the others only count.
            if (longClickCount % 3 == 0) {
                MaterialDialog(this).apply {
                    title(text = "Change the color")
                    colorChooser(
                        colors = intArrayOf(
                            android.graphics.Color.parseColor("#fc2828"), // red
                            android.graphics.Color.parseColor("#ff0fe7"), // magenta
                            android.graphics.Color.parseColor("#fca028"), // orange
                            android.graphics.Color.parseColor("#00b324"), // green
                            android.graphics.Color.parseColor("#0037ff"), // blue
                            android.graphics.Color.parseColor("#28cefc"), // cyan
                            android.graphics.Color.parseColor("#4953a4"), // indigo
                            android.graphics.Color.parseColor("#323972")  // navy
                        ),
                        allowCustomArgb = true,
                        showAlphaSelector = false
                    ) { _, c ->
                        val s = String.format("#%06X", 0xFFFFFF and c)
                        // The line above masks off the alpha byte before formatting, so a choice
                        // of 0xFF123456 becomes 0x123456 and is stored as "#123456".
                        themeManager.overrideColor = s
                        // Recreating rebuilds the activity so the new override color is applied to
                        // the new instance.
                        this@SettingsActivity.recreate()
                    }
                    positiveButton(text = "Set")
                    negativeButton(text = "Clear Override Color") {
                        // An empty string is stored to clear the override, followed by the same
                        // recreate as when a color is set.
                        themeManager.overrideColor = ""
                        this@SettingsActivity.recreate()
                    }
                }.show()
            }

            // Returning true consumes the long press, so the tap listener above does not also
            // count it.
            true
        }

        // click listener ---

        findViewById<CardView>(R.id.settingsChangePhoto).setOnClickListener(
            ChangePhotoClickListener(500L, 500L, this))

        findViewById<CardView>(R.id.settingsNotification).setOnClickListener(
            NotificationSettingsClickListener(500L, 500L, this))

        findViewById<CardView>(R.id.settingsFeedback).setOnClickListener(
            FeedbackClickListener(500L, 500L, this))

        findViewById<CardView>(R.id.settingsTermsOfService).setOnClickListener(
            TermsOfServiceClickListener(500L, 500L, this))

        findViewById<CardView>(R.id.settingsPrivacyPolicy).setOnClickListener(
            PrivacyPolicyClickListener(500L, 500L, this))

        findViewById<CardView>(R.id.settingsSignOut).setOnClickListener(
            SignOutClickListener(500L, 500L))

        // build info ---

        findViewById<TextView>(R.id.settingsBuildInfoVersionText).text = getString(
            R.string.settings_build_version, "3.29")
        // The build number line is formatted from an integer and a string passed into the
        // resource's format arguments.
        findViewById<TextView>(R.id.settingsBuildInfoBuildNumberText).text = getString(
            R.string.settings_build_number_and_hash, 22, "c40523ef")

        // appbar ---

        // App bar layout: the elevation is applied once the app bar has been measured.
        val appBarView = findViewById<AppBarLayout>(R.id.navDrawerAppBarLayout)
        // The listener stays registered until a layout pass gives the app bar a real size.
        appBarView.viewTreeObserver.addOnGlobalLayoutListener(
            AppBarElevationListener(appBarView, this))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Accessing the lazy value here builds the dialog if it was never shown; dismissing keeps
        // its window from outliving the activity.
        dialog.dismiss()
    }

    private class AppBarElevationListener(private val appBar: View, private val activity: SettingsActivity) :
        ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            // Early layout passes can report zero width or height; those are skipped so elevation
            // is applied only once the bar is measured.
            if ((appBar.measuredWidth > 0) && (appBar.measuredHeight > 0)) {
                // Removing itself first makes sure the elevation is set a single time rather than
                // on every later layout.
                appBar.viewTreeObserver.removeOnGlobalLayoutListener(this)
                appBar.elevation = activity.appBarElevation
            }
        }
    }

    // helpers ------------------------------------------------------------

    private fun bindUserInfo() {
        val app = Application.getInstance()
        // A signed-in user is required here; a null current user throws at this point.
        val user = app.currentUser!!

        this.findViewById<TextView>(R.id.settingsNameText).text = user.name
        this.findViewById<TextView>(R.id.settingsEmailText).text = user.email
        this.findViewById<TextView>(R.id.settingsPhoneText).text = user.phone

        val profileImage = this.findViewById<ImageView>(R.id.settingsAvatarImage)
        ImageLoader.load(profileImage, user.avatarUrl)
    }

    /**
     * Looks up the WebView inside the dialog's custom layout; the result is nullable because
     * findViewById may not find the id.
     */
    private fun getDialogWebView(): WebView? {
        val root = this.dialog.getCustomView()

        return root.findViewById(R.id.settingsDialogWebView)
    }

    private fun showWebDialog(url: String) {
        // The dialog is shown first, then the URL is loaded; because the same WebView is reused, a
        // new URL replaces whatever page was loaded before.
        this.dialog.show()

        this.getDialogWebView()?.loadUrl(url)
    }
}
