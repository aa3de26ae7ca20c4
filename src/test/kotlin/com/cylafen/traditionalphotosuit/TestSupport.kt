/*
 * Helpers for the Robolectric tests: they register the manifest's content providers, pump the main
 * looper until a condition holds, turn coordinate pairs into touch events (stroke sends a run of
 * them through touch) and write solid-colour PNG files.
 */
package com.cylafen.traditionalphotosuit

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Creates the content providers that the manifest declares (Picasso's among them), as Android does when the app
 * starts; Robolectric leaves them out.
 */
fun installProviders() = with(RuntimeEnvironment.getApplication()) {
    packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.forEach {
        // Passing the ProviderInfo to create attaches the provider under its declared authority.
        Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
    }
}

/**
 * Runs the main looper (and its clock) until the condition holds, while Volley, Picasso and the more-apps stand-in
 * work on their own threads.
 */
fun idleUntil(timeoutMillis: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        // check throws IllegalStateException once the real-time budget runs out, which fails the
        // calling test.
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        // Each round moves the looper clock 50 ms and sleeps 20 ms of real time, so timers advance
        // while other threads get time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/**
 * Sends one touch event to the view: its pointers at (x, y) pairs in the view's coordinates.
 */
fun touch(view: View, action: Int, vararg xy: Float): Boolean {
    // An odd trailing value is dropped: five floats give two pointers.
    val count = xy.size / 2
    val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    val coords = Array(count) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
    // Pointer ids follow their index and both event times are 0; the result says whether some view
    // handled the event.
    return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
}

/**
 * A one-finger stroke: down at the first point, a move to each of the others, up at the last.
 */
fun stroke(view: View, vararg xy: Float) {
    touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1])
    // With just one pair the loop sends no move, and the up event repeats the down point.
    for (i in 2 until xy.size step 2) touch(view, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1])
    touch(view, MotionEvent.ACTION_UP, xy[xy.size - 2], xy[xy.size - 1])
}

/**
 * A PNG file of a plain image in the given colour.
 */
fun imageFile(width: Int, height: Int, color: Int): File {
    val file = File.createTempFile("image", ".png")
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
