/*
 * Runs the app under Robolectric through AppTest's launch, reads the status label, then draws the
 * window's decor view into an ARGB bitmap and writes it as a PNG under target.
 */
package com.vallavel.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import java.io.FileOutputStream

/**
 * The start, kept out of the test run: the host here is Robolectric. Starts the stand-in servers, launches
 * MainActivity as the launcher would, lets the location list load, prints the status and saves a screenshot.
 */
class Launcher : AppTest() {
    @Test
    fun start() {
        val activity = launch()
        println("Status: " + text(activity, R.id.textView_status))
        val screen = activity.window.decorView
        // createBitmap rejects a zero width or height, so this needs the decor view already laid
        // out by launch.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws; PNG is lossless, so the quality of 100 is ignored.
        FileOutputStream("target/screenshot.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }
}
