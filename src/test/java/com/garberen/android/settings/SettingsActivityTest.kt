/*
 * Opens the settings screen for a signed-in user with a stored avatar file and a message resource,
 * then checks what it shows and where each row leads. tap() settles after clicking so server work
 * and posted UI finish, and opened() reads the next activity the shadow recorded. The tests also
 * cover the terms and privacy web dialogs, sign-out, and the hidden cache and color gestures on
 * the user info row.
 */
package com.garberen.android.settings

import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.color.setArgbColor
import com.afollestad.materialdialogs.color.setPage
import com.garberen.android.Application
import com.garberen.android.common.base.ThemeManager
import com.garberen.android.data.model.User
import com.garberen.android.settle
import com.garberen.android.ui.home.settings.SettingsActivity
import com.garberen.android.ui.login.AuthenticateActivity
import com.garberen.android.ui.settings.ChangePhotoActivity
import com.garberen.android.ui.settings.CreateFeedbackActivity
import com.garberen.android.ui.settings.NotificationSettingsActivity
import com.garberen.ascentsouthlakeunion.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = Application.getInstance()
    private lateinit var c: ActivityController<SettingsActivity>
    private val a get() = c.get()

    @Before
    fun start() {
        // Fixed bytes are written to a.png in the files directory. Its path is the user's photo,
        // and the avatar must get a drawable from it.
        val png = File(app.filesDir, "a.png").apply {
            writeBytes(java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="))
        }
        app.currentUser = User("u1", "Maya Chen", "maya@example.com", "2065550101", png.path)
        // The string resource passed here is the text the snackbar shows.
        c = Robolectric.buildActivity(SettingsActivity::class.java, SettingsActivity.intentFor(app, R.string.title_survey)).setup()
        settle()
    }

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun tap(id: Int) = a.findViewById<View>(id).performClick().also { settle() }
    /**
     * Returns the class name of the activity the tap started, and fails if none was started.
     */
    private fun opened(id: Int) = tap(id).let { shadowOf(a).nextStartedActivity.component!!.className }

    @Test
    fun showsUserBuildAndMessage() {
        assertEquals(listOf("Maya Chen", "maya@example.com", "2065550101", "Version 3.29", "Build 22 (c40523ef)", "Survey"),
            listOf(R.id.settingsNameText, R.id.settingsEmailText, R.id.settingsPhoneText, R.id.settingsBuildInfoVersionText,
                R.id.settingsBuildInfoBuildNumberText, R.id.snackbar_text).map(::text))
        assertNotNull(a.findViewById<ImageView>(R.id.settingsAvatarImage).drawable)
    }

    @Test
    fun opensPhotoNotificationsFeedback() {
        tap(R.id.settingsChangePhoto)
        val r = shadowOf(a).nextStartedActivityForResult
        // Change photo is started for a result with request code 332.
        assertEquals(332 to ChangePhotoActivity::class.java.name, r.requestCode to r.intent.component!!.className)
        // The user is swapped before the result arrives. A result code of 0, which is
        // RESULT_CANCELED, still makes the screen show the new name.
        app.currentUser = User("u2", "Dan", "d@example.com", "2", null)
        shadowOf(a).receiveResult(r.intent, 0, null)
        assertEquals("Dan", text(R.id.settingsNameText))
        assertEquals(NotificationSettingsActivity::class.java.name, opened(R.id.settingsNotification))
        assertEquals(CreateFeedbackActivity::class.java.name, opened(R.id.settingsFeedback))
    }

    @Test
    fun termsAndPrivacyLoadInWebDialog() {
        // Each row opens a dialog whose WebView loads a page ending in terms or privacy.
        for ((id, url) in listOf(R.id.settingsTermsOfService to "terms", R.id.settingsPrivacyPolicy to "privacy")) {
            tap(id)
            val d = ShadowDialog.getLatestDialog()
            assertTrue(d.isShowing)
            assertEquals("https://www.example.com/$url", shadowOf(d.findViewById<WebView>(R.id.settingsDialogWebView)).lastLoadedUrl)
        }
    }

    @Test
    fun signOutReturnsToSignIn() {
        tap(R.id.settingsSignOut)
        // Sign-out starts sign-in from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK, and CLEAR_TASK drops the screens beneath it. The flags must be
        // exactly these two.
        val i = shadowOf(app).nextStartedActivity
        assertNull(app.currentUser)
        assertEquals(AuthenticateActivity::class.java.name, i.component!!.className)
        assertEquals(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK, i.flags)
    }

    // every 7th tap clears the cache; every 3rd long press opens the colour chooser
    @Test
    fun secretTapsClearCacheAndChooseColor() {
        // A file in a nested folder shows that clearing is recursive: the cache ends with no
        // entries at all.
        val f = File(a.cacheDir, "x/y").apply { parentFile!!.mkdirs(); writeText("y") }
        val u = a.findViewById<View>(R.id.settingsUserInfoLayout)
        repeat(6) { u.performClick() }
        assertTrue(f.exists())
        u.performClick()
        assertEquals(listOf<File>(), a.cacheDir.listFiles()!!.toList())
        assertEquals("Cleared the cache directory.", ShadowToast.getTextOfLatestToast())
        // Two long presses do nothing, and the third opens the color chooser.
        repeat(2) { u.performLongClick() }
        assertNull(ShadowDialog.getLatestDialog())
        u.performLongClick()
        fun chooser() = ShadowDialog.getLatestDialog() as MaterialDialog
        val blue = 0xFF0037FF.toInt()
        // Page 1 is the custom color page; setting blue and confirming saves it.
        chooser().apply { setPage(1); setArgbColor(blue); getActionButton(WhichButton.POSITIVE).performClick() }
        settle()
        // The saved override is hex without alpha, while the status bar takes the full ARGB value.
        assertEquals("#0037FF" to blue, ThemeManager(app).overrideColor to a.window.statusBarColor)
        // Three more long presses open the chooser again.
        repeat(3) { a.findViewById<View>(R.id.settingsUserInfoLayout).performLongClick() }
        // Cancelling clears the override to an empty string, and the status bar is no longer blue.
        chooser().getActionButton(WhichButton.NEGATIVE).performClick()
        settle()
        assertEquals("", ThemeManager(app).overrideColor)
        assertNotEquals(blue, a.window.statusBarColor)
    }
}
