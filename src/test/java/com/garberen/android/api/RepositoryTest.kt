/*
 * Exercises the repository's callback API against the test server: a full sign-in with a texted
 * code, and the error objects made for a wrong code and for an unreachable endpoint. Replies
 * arrive through the main looper, so each step is followed by settle().
 */
package com.garberen.android.api

import com.garberen.android.Application
import com.garberen.android.TestServer
import com.garberen.android.settle
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    @get:Rule
    val server = TestServer()
    private val repo = Repository()
    private val errors = mutableListOf<ApiError>()

    @Test
    fun signInWithCode() {
        var result: SignIn? = null
        // verifyCode runs inside the success callback of requestCode, so the code has been logged
        // before codeFor reads it. The phone is given formatted, dashed and bare, and the test
        // expects all three to name one account.
        repo.requestCode("(206) 555-0102", {
            repo.verifyCode("206-555-0102", server.codeFor("2065550102"), { result = it }, { errors += it })
        }, { errors += it })
        settle()
        assertEquals("Daniel Ortiz", result!!.user!!.name)
        assertEquals(listOf("b1 Lakeview Tower true", "b2 Harbor Court false"),
            result!!.buildings.map { "${it.id} ${it.name} ${it.allowsTherapyOrServiceAnimals()}" })
    }

    @Test
    fun errors() {
        repo.requestCode("2065550101", {}, { errors += it })
        settle()
        // A code of "0" yields the 401 error carrying the server's detail text.
        repo.verifyCode("2065550101", "0", { fail() }, { errors += it })
        settle()
        // ServerSocket(0) takes a free port and closes it at once, so nothing listens there. The
        // request then fails with status 0, no detail, and the cause kept in error.
        Application.getInstance().endpoint = "http://localhost:${ServerSocket(0).use { it.localPort }}/"
        repo.requestCode("2065550101", { fail() }, { errors += it })
        settle()
        assertEquals(listOf("401 That code is not correct.", "0 null"), errors.map { "${it.statusCode} ${it.detail}" })
        assertNotNull(errors[1].error)
    }
}
