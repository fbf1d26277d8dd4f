package com.garberen.android.ui.login

import android.app.Activity
import com.garberen.android.TestServer
import com.garberen.android.api.Repository
import com.garberen.android.settle
import com.garberen.android.ui.login.AuthenticateViewState.AuthStep.*
import com.garberen.android.ui.login.AuthenticateViewState.Error.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthenticateViewModelTest {
    @get:Rule
    val server = TestServer()
    private lateinit var vm: AuthenticateViewModel

    @Before
    fun create() {
        vm = AuthenticateViewModel(Repository(), ActivityProvider(Robolectric.buildActivity(Activity::class.java).get()))
    }

    private fun state() = vm.viewState.value!!
    private fun assertState(step: AuthenticateViewState.AuthStep, transition: Boolean, error: AuthenticateViewState.Error) =
        assertEquals(listOf(step, transition, error), state().let { listOf(it.step, it.shouldTransition, it.error) })

    // Each step asks for every one of its fields and stays put without transition.
    @Test
    fun requiredFields() {
        vm.submitPhoneNumber(" ")
        assertState(PHONE_ENTRY, false, FieldsRequiredError)
        vm.submitPhoneNumber("206 555 0101")
        settle()
        assertState(CODE_ENTRY, true, NoError)
        vm.submitCode(" ")
        assertState(CODE_ENTRY, false, FieldsRequiredError)
        for (i in 0..3) {
            vm.goBack()
            val f = MutableList(4) { "x" }.also { it[i] = "" }
            vm.submitMoreInfo(f[0], f[1], f[2], f[3], null)
            assertState(PHONE_ENTRY, false, FieldsRequiredError)
        }
        vm.submitPhoneNumber("(000) 555-1234")
        assertState(EMAIL_LOGIN, true, NoError)
        for ((e, p) in listOf("a@b.c" to "", "" to "pw")) {
            vm.submitEmailLogin(e, p)
            assertState(EMAIL_LOGIN, false, FieldsRequiredError)
        }
    }

    @Test
    fun goBack() {
        assertFalse(vm.goBack())
        assertState(PHONE_ENTRY, false, NoError)
        vm.submitPhoneNumber("0005551234")
        assertTrue(vm.goBack())
        assertState(PHONE_ENTRY, true, NoError)
    }
}
