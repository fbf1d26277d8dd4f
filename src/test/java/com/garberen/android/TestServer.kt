package com.garberen.android

import android.os.Looper
import com.garberen.stubs.StubApiServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Paths
import java.time.Duration

/** Starts the stub server from its seed on a free port and points the app's endpoint at it. */
class TestServer : ExternalResource() {
    private val log = ByteArrayOutputStream()
    private val server = StubApiServer(Paths.get("stubs/server/seed.txt"), PrintStream(log, true))

    override fun before() {
        Application.getInstance().endpoint = "http://localhost:${server.start(0)}/"
    }

    override fun after() = server.stop()

    /** The last sign-in code that the server logged for the phone. */
    fun codeFor(phone: String) = Regex("code for $phone: (\\d{6})").findAll(log.toString()).last().groupValues[1]
}

/** Lets background HTTP calls finish and runs what they post to the main thread, advancing the clock 2 s. */
fun settle() = repeat(20) {
    Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}
