package com.garberen.android.ui.login

import android.app.Activity
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.garberen.android.Application
import com.garberen.android.TestServer
import com.garberen.android.settle
import com.garberen.android.ui.home.myunit.HomeScreenActivity
import com.garberen.ascentsouthlakeunion.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AuthenticateActivityTest {
    @get:Rule
    val server = TestServer()
    private lateinit var a: Activity
    private val app get() = Application.getInstance()

    @Before
    fun launch() {
        val c = RuntimeEnvironment.getApplication()
        val i = c.packageManager.getLaunchIntentForPackage(c.packageName)!!
        @Suppress("UNCHECKED_CAST")
        a = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup().get()
    }

    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun type(id: Int, s: String) = v<EditText>(id).setText(s)
    private fun click(id: Int) = v<View>(id).performClick().also { settle() }
    private fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun str(id: Int) = a.getString(id)

    private fun code(phone: String) {
        type(R.id.authEnterPhoneInput, phone)
        click(R.id.authEnterPhoneButtonNext)
        type(R.id.authEnterCodeInput, server.codeFor(phone))
        click(R.id.authEnterCodeButtonNext)
    }

    private fun home(building: String) {
        assertEquals(building, app.currentBuilding!!.id)
        assertEquals(HomeScreenActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    private fun moreInfo(unit: String) {
        listOf(R.id.authEnterMoreInfoFirstName to "Maya", R.id.authEnterMoreInfoLastName to "Chen",
            R.id.authEnterMoreInfoEmail to "maya.chen@example.com", R.id.authEnterMoreInfoUnitNumber to unit)
            .forEach { type(it.first, it.second) }
        click(R.id.authEnterMoreInfoButtonNext)
    }

    @Test
    fun phoneSignIn() {
        val next = v<View>(R.id.authEnterPhoneButtonNext)
        next.performClick()
        assertNotNull(next.animation) // shakes
        assertTrue(shown(R.id.authEnterPhoneError))
        assertEquals(str(R.string.authenticate_enter_code_error_fields_required), text(R.id.authEnterPhoneErrorText))
        settle()
        type(R.id.authEnterPhoneInput, "(206) 555-0101")
        click(R.id.authEnterPhoneButtonNext)
        assertTrue(shown(R.id.authEnterCodeContainer))
        val input = v<EditText>(R.id.authEnterCodeInput)
        assertEquals(input.currentTextColor, input.currentHintTextColor) // hint readable on the background
        val root = v<ViewGroup>(R.id.authContainer) // the raised background covers the logo
        assertTrue(root.indexOfChild(v(R.id.authColorLogo)) < root.indexOfChild(v(R.id.authColorBackground)))
        type(R.id.authEnterCodeInput, "0")
        click(R.id.authEnterCodeButtonNext)
        assertEquals("That code is not correct.", text(R.id.authEnterCodeErrorText))
        type(R.id.authEnterCodeInput, server.codeFor("2065550101"))
        click(R.id.authEnterCodeButtonNext)
        home("b1")
    }

    @Test
    fun propertyPicker() {
        code("2065550102")
        val c = v<ViewGroup>(R.id.authPropertyPickerButtonContainer)
        assertEquals(listOf("Lakeview Tower", "Harbor Court"), (0..1).map { (c.getChildAt(it) as TextView).text.toString() })
        c.getChildAt(1).performClick()
        settle()
        home("b2")
    }

    @Test
    fun moreInfoStep() {
        code("2065550199")
        assertTrue(shown(R.id.authEnterMoreInfoBuildingSelect))
        click(R.id.authEnterMoreInfoButtonNext)
        assertEquals(str(R.string.authenticate_more_info_error_fields_required), text(R.id.authEnterMoreInfoErrorText))
        moreInfo("1")
        assertTrue(shown(R.id.authUnableToFindUserContainer))
        click(R.id.authUnableToFindUserButtonOk)
        assertTrue(shown(R.id.authEnterPhoneContainer))
        app.appName = "Other" // no buildings: no selector
        code("2065550199")
        assertFalse(shown(R.id.authEnterMoreInfoBuildingSelect))
        moreInfo("1204")
        home("b1")
    }

    @Test
    fun emailSignIn() {
        type(R.id.authEnterPhoneInput, "000-555-1234")
        click(R.id.authEnterPhoneButtonNext)
        assertTrue(shown(R.id.authEmailLoginContainer))
        click(R.id.authEmailLoginButtonSignIn)
        assertEquals(str(R.string.authenticate_email_login_error_fields_required), text(R.id.authEmailLoginErrorText))
        type(R.id.authEmailLoginEmail, "resident@example.com")
        type(R.id.authEmailLoginPassword, "wrong")
        click(R.id.authEmailLoginButtonSignIn)
        assertEquals("The email or password is not correct.", text(R.id.authEmailLoginErrorText))
        type(R.id.authEmailLoginPassword, "secret123")
        click(R.id.authEmailLoginButtonSignIn)
        home("b2")
    }

    @Test
    fun endpointDialog() {
        type(R.id.authEnterPhoneInput, "0005551234")
        click(R.id.authEnterPhoneButtonNext)
        click(R.id.authEmailLoginButtonEndpointConfig)
        val d = ShadowDialog.getLatestDialog() as MaterialDialog
        val view = d.getCustomView()
        val name = view.findViewById<EditText>(R.id.appNameInput)
        val url = view.findViewById<EditText>(R.id.endpointInput)
        assertEquals(app.appName + app.endpoint, "${name.text}${url.text}")
        mapOf(R.id.test01Button to R.string.endpoint_preset_test01, R.id.test02Button to R.string.endpoint_preset_test02,
            R.id.test03Button to R.string.endpoint_preset_test03, R.id.test04Button to R.string.endpoint_preset_test04,
            R.id.test05Button to R.string.endpoint_preset_test05, R.id.staging01Button to R.string.endpoint_preset_staging01)
            .forEach { (b, s) -> view.findViewById<View>(b).performClick(); assertEquals(str(s), url.text.toString()) }
        view.findViewById<View>(R.id.clearButton).performClick()
        assertEquals("", "${name.text}${url.text}")
        val dead = "http://localhost:${ServerSocket(0).use { it.localPort }}/"
        name.setText("X")
        url.setText(dead)
        d.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("X$dead", app.appName + app.endpoint)
        a.onBackPressed()
        settle()
        type(R.id.authEnterPhoneInput, "2065550101")
        click(R.id.authEnterPhoneButtonNext)
        assertEquals(str(R.string.network_error_message), text(R.id.authEnterPhoneErrorText))
    }

    @Test
    fun troubleLoggingIn() {
        click(R.id.authEnterPhoneTroubleLoggingIn)
        val d = ShadowDialog.getLatestDialog() as MaterialDialog
        val tv = d.findViewById<TextView>(R.id.contactSupportTv)
        assertTrue(tv.movementMethod is LinkMovementMethod)
        assertEquals(2, (tv.text as Spanned).getSpans(0, tv.length(), URLSpan::class.java).size)
        d.getActionButton(WhichButton.POSITIVE).performClick()
        assertFalse(d.isShowing)
    }

    @Test
    fun back() {
        for (phone in listOf("2065550101", "0005551234")) {
            type(R.id.authEnterPhoneInput, phone)
            click(R.id.authEnterPhoneButtonNext)
            assertFalse(shown(R.id.authEnterPhoneContainer))
            a.onBackPressed()
            settle()
            assertTrue(shown(R.id.authEnterPhoneContainer))
            assertFalse(a.isFinishing)
        }
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
