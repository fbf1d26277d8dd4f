/*
 * Smoke test of a cold start. It reads the launcher intent from the package manager and takes that
 * activity through its lifecycle. It then lets startup requests reach the test server, checks that
 * the phone entry view is visible, and saves the drawn window as a PNG.
 */
package com.garberen.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.garberen.ascentsouthlakeunion.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app as the launcher does, against the stub server, and writes its first screen to target/launch.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {
    @get:Rule
    val server = TestServer()

    @Test
    fun launcherShowsPhoneEntry() {
        val context = RuntimeEnvironment.getApplication()
        // Fails with a null pointer if the manifest declares no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() drives create, start and resume and makes the activity visible. settle() then
        // runs the queued work, including the server's replies.
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        settle()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.authEnterPhoneContainer).visibility)
        val screen = activity.window.decorView
        // The bitmap matches the decor view's laid-out size. Native graphics mode lets draw()
        // paint real pixels into it.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
