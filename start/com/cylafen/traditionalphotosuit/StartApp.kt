/*
 * Starts the local more-apps server and installs the providers, then launches MainActivity and
 * waits in stages: first until the dialog is gone and the grid has items, then until every
 * laid-out icon has a drawable, and briefly until the overlay is hidden or fully opaque. It then
 * prints the grid names and the overlay state and saves a screenshot. If the overlay is up, it
 * closes it and saves a second screenshot before stopping the server.
 */
package com.cylafen.traditionalphotosuit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import moreapps.MoreAppsServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The README's start, not a test: runs the app under Robolectric as Android would start it from the launcher,
 * with the more-apps stand-in serving it, then writes a PNG of the main screen and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Started before the activity so that its first requests find the server; a second start()
        // returns at once.
        MoreAppsServer.start()
        installProviders()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.rvMoreApps)
        val overlay = activity.findViewById<FrameLayout>(R.id.flLocalInterstitial)
        idleUntil { !ShadowDialog.getLatestDialog().isShowing && grid.adapter!!.itemCount > 0 }
        // Lets the icons load and the overlay's fade finish.
        idleUntil { (0 until grid.childCount).all { grid.getChildAt(it).findViewById<ImageView>(R.id.ivAppIcon).drawable != null } }
        idleUntil(2000) { overlay.visibility != View.VISIBLE || overlay.alpha == 1f }
        println("More apps grid:")
        // Only laid-out children are listed, not every adapter item.
        for (i in 0 until grid.childCount)
            println("  " + grid.getChildAt(i).findViewById<TextView>(R.id.tvAppName).text)
        println("Local interstitial overlay: " + if (overlay.visibility == View.VISIBLE) "shown" else "hidden")
        // The path is relative to the working directory, whose target folder must already exist.
        screenshot(activity.window.decorView, "target/start-screen.png")
        if (overlay.visibility == View.VISIBLE) {
            activity.findViewById<View>(R.id.btnCloseLocalInterstitial).performClick()
            idleUntil { overlay.visibility == View.GONE }
            screenshot(activity.window.decorView, "target/start-screen-closed.png")
        }
        MoreAppsServer.stop()
    }

    private fun screenshot(root: View, path: String) {
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(path)
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to " + png.absolutePath)
    }
}
