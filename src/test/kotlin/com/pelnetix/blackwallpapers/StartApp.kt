/*
 * Builds ActivityMain under Robolectric with native graphics, follows the first activity it
 * starts, then draws that window to a PNG and prints its class name.
 */
package com.pelnetix.blackwallpapers

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.pelnetix.blackwallpapers.ui.activities.ActivityMain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: App is created, ActivityMain is launched as the launcher would,
 * and the screen that comes up is named and pictured in target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Reading the lazy property starts the local server and sets the nightframe.backend system
        // property before any activity is built.
        Backend.stub
        var screen: Activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        // nextStartedActivity is null when ActivityMain started nothing. Otherwise only the first
        // intent it started is built, with its own extras, so a further redirect is not followed.
        shadowOf(screen).nextStartedActivity?.let { screen = Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get() }
        val view = screen.window.decorView
        // createBitmap rejects a zero width or height, so a window that was never laid out still
        // gives a 1x1 picture instead of an exception.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${screen.javaClass.simpleName} (picture: target/start-screen.png)")
    }
}
