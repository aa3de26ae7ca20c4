/*
 * Runs MainActivity under Robolectric against a local more-apps server that setUp starts before
 * each test. The tests read the app grid, the local interstitial overlay, the progress dialog,
 * started intents and permission requests. launch returns only once the grid holds the expected
 * number of cells, so every later check sees the answered requests. One test swaps the server's
 * data through the moreapps.data system property, and another stops the server.
 */
package com.cylafen.traditionalphotosuit

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cylafen.traditionalphotosuit.adapters.AppIconAdapter
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.MobileAds
import moreapps.MoreAppsServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        // The server is started before any activity is built, so the activity's first requests
        // have something to reach.
        MoreAppsServer.start()
        installProviders()
    }

    @After
    fun tearDown() {
        System.clearProperty("moreapps.data")
        // The data property that one test sets is cleared before the server is started again. A
        // test that changed or stopped the server therefore does not affect the next one.
        MoreAppsServer.start()
    }

    /**
     * Starts MainActivity, checking that the progress dialog shows while the requests run, and runs until both are
     * answered and the dialog is closed.
     */
    private fun launch(appCount: Int): MainActivity {
        // The dialog is checked right after create, before the later lifecycle steps and before
        // the looper is idled.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Please wait a while....", dialog.findViewById<TextView>(R.id.tvTitle).text)
        val grid = controller.start().resume().visible().get().findViewById<RecyclerView>(R.id.rvMoreApps)
        // Also waiting on the cell count means that a call with appCount 0 returns only once the
        // grid is empty.
        idleUntil { !dialog.isShowing && grid.childCount == appCount }
        return controller.get()
    }

    /**
     * Reads the names of the cells the grid has laid out, in child order.
     */
    private fun gridNames(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.rvMoreApps).let { grid ->
        (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.tvAppName).text.toString() }
    }

    @Test
    fun appStartInitializesBothAdSdks() {
        // No activity is launched here. Robolectric creates the application before the test body,
        // so these flags show what app start did.
        assertTrue(MobileAds.initialized)
        assertTrue(AudienceNetworkAds.isInitialized(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun mainScreenShowsMoreAppsAndTheLocalInterstitial() {
        // The default data yields three apps.
        val activity = launch(3)
        val overlay = activity.findViewById<FrameLayout>(R.id.flLocalInterstitial)
        val grid = activity.findViewById<RecyclerView>(R.id.rvMoreApps)
        // Waits until the overlay's alpha reaches 1.
        idleUntil { overlay.alpha == 1f }
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf("Sketch Pad", "Tile Puzzle", "Star Map"), gridNames(activity))
        // Waits for the third cell's icon drawable to be set before tapping that cell.
        idleUntil { grid.getChildAt(2).findViewById<ImageView>(R.id.ivAppIcon).drawable != null }

        grid.getChildAt(2).performClick()
        // The started intent carries the market address in the form that Utilities.showOnPlayStore
        // builds.
        assertEquals("market://details?id=com.example.starmap", shadowOf(activity).nextStartedActivity.dataString)
        val image = activity.findViewById<ImageView>(R.id.ivLocalInterstitial)
        assertTrue(image.drawable != null && overlay.visibility == View.VISIBLE)
        // The interstitial image opens a different package from the tapped cell.
        image.performClick()
        assertEquals("market://details?id=com.example.tilepuzzle", shadowOf(activity).nextStartedActivity.dataString)
        activity.findViewById<View>(R.id.btnCloseLocalInterstitial).performClick()
        idleUntil { overlay.visibility == View.GONE }
    }

    @Test
    fun theLoadingPlaceholderOpensNothing() {
        // The activity is built with create only and the looper is not idled, so the grid still
        // holds just the loading placeholder.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val grid = activity.findViewById<RecyclerView>(R.id.rvMoreApps)
        val adapter = grid.adapter as AppIconAdapter
        assertEquals(1, adapter.itemCount)
        val holder = adapter.createViewHolder(grid, 0)
        adapter.bindViewHolder(holder, 0)
        // Tapping the placeholder must start nothing.
        holder.itemView.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        // No answer is left to land in the next test.
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun withoutAnInterstitialTheOverlayStaysHidden() {
        // This data holds one app and no interstitial entry, and the property hands the data to
        // the server.
        val data = File.createTempFile("apps", ".json")
        data.writeText("""{"apps":[{"app_package":"com.example.one","app_name":"One","app_desc":"","icon":"icon_1.png"}]}""")
        System.setProperty("moreapps.data", data.path)
        val activity = launch(1)
        assertEquals(listOf("One"), gridNames(activity))
        idleUntil { activity.findViewById<View>(R.id.flLocalInterstitial).visibility == View.GONE }
    }

    @Test
    fun onANetworkErrorOnlyThePlaceholderGoes() {
        // With the server down, the placeholder still leaves, and the grid ends up with no cells.
        MoreAppsServer.stop()
        val activity = launch(0)
        idleUntil { activity.findViewById<View>(R.id.flLocalInterstitial).visibility == View.GONE }
    }

    @Test
    fun startAsksForTheMissingPermissionsAndOpensTheCaptureScreenOnceAllAreGranted() {
        val activity = launch(3)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Camera is already granted, so the request lists only the two storage permissions.
        app.grantPermissions(CAMERA)
        activity.findViewById<View>(R.id.btnStart).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        shadowOf(activity).clearNextStartedActivities()

        app.grantPermissions(READ_EXTERNAL_STORAGE)
        // A result containing one denial starts nothing.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertNull(shadowOf(activity).nextStartedActivity)

        app.grantPermissions(WRITE_EXTERNAL_STORAGE)
        // The shadow's grants are updated to agree with the result array that is passed in.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(PhotoCaptureActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // With all three permissions granted, a second tap goes straight to the capture screen.
        activity.findViewById<View>(R.id.btnStart).performClick()
        assertEquals(PhotoCaptureActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
