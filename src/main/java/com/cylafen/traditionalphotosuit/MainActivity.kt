/*
 * Runs the start screen. It loads native and interstitial ads through two ad managers, fills a
 * three-column grid of other apps from one JSON request, and fetches a full-screen local
 * interstitial image from a second request. A non-cancelable progress dialog covers startup, and
 * each outcome of the interstitial request dismisses it. The start button checks camera and
 * storage permissions and asks for any that are missing. Once all are granted, either on the tap
 * or in the permission result, it opens PhotoCaptureActivity and shows both managers'
 * interstitials.
 */
package com.cylafen.traditionalphotosuit

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.cylafen.traditionalphotosuit.adapters.AppIconAdapter
import com.cylafen.traditionalphotosuit.ads.FbAdsManager
import com.cylafen.traditionalphotosuit.ads.GoogleAdManager
import com.cylafen.traditionalphotosuit.models.AppIcon
import com.cylafen.traditionalphotosuit.utils.ProgressDialog
import com.cylafen.traditionalphotosuit.utils.Server
import com.cylafen.traditionalphotosuit.utils.Utilities
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Request code passed to requestPermissions. onRequestPermissionsResult never reads it and
         * instead rechecks all three permissions.
         */
        const val PERMISSION_REQUEST = 1
    }

    /**
     * List given to the grid's adapter. The request callbacks change it and then call
     * notifyDataSetChanged.
     */
    private val appIcons = ArrayList<AppIcon>()

    // Placeholder entry shown in the list while more apps are loading
    private val refreshingIcon = AppIcon("")

    private lateinit var googleAdManager: GoogleAdManager
    private lateinit var fbAdsManager: FbAdsManager
    private lateinit var progressDialog: ProgressDialog

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        fbAdsManager = FbAdsManager(this@MainActivity)
        // Interstitials are loaded at startup so they can be shown when the start button leads
        // into PhotoCaptureActivity.
        fbAdsManager.loadInterstitial()
        val adContainer = findViewById<LinearLayoutCompat>(R.id.adContainer)
        fbAdsManager.loadNativeAd(adContainer)



        googleAdManager = GoogleAdManager(this@MainActivity)
        googleAdManager.loadInterstital()

        setupUI()

        // The placeholder is added before the request is queued, so the grid shows it until either
        // callback removes it.
        appIcons.add(refreshingIcon)
        setMoreAppData()

        // progressDialog must be assigned before the local interstitial callbacks run, because
        // every one of them dismisses it.
        progressDialog = ProgressDialog(this@MainActivity)
        progressDialog.setCancelable(false)

        // Hides the overlay until its image has loaded. Passing null works because the view
        // argument is never read.
        closeLocalInterstitial(null)
        getLocalInterstitialAd()
        progressDialog.setTitle("Please wait a while....")
        progressDialog.show()
    }

    private fun setupUI() {
        findViewById<AppCompatButton>(R.id.btnStart).setOnClickListener {
            // If any of the three permissions is missing, the tap only requests them. The capture
            // screen then opens from onRequestPermissionsResult.
            if (isAllPermissionGranted())
                openPhotoCaptureActivity()
            else
                askForPermission()
        }

        findViewById<RecyclerView>(R.id.rvMoreApps).layoutManager = GridLayoutManager(this@MainActivity, 3)
        findViewById<RecyclerView>(R.id.rvMoreApps).adapter = AppIconAdapter(appIcons) {
            // Icons whose playStorePath is empty are ignored when tapped.
            if (it.playStorePath.isNotEmpty())
                Utilities.showOnPlayStore(this@MainActivity, it.playStorePath)
        }
    }

    /**
     * Fetches the more-apps list for this package name and appends one AppIcon per element of the
     * "detail" array.
     */
    private fun setMoreAppData() {
        val detailRequest = JsonObjectRequest(
            Request.Method.GET,
            "https://moreapps.example/NewApps.php?pn=$packageName",
            null,
            Response.Listener { response ->
                appIcons.remove(refreshingIcon)
                // If the JSON is malformed or an element lacks a key, parsing stops at that
                // element. Entries added before it are kept and the rest are dropped without
                // notice.
                try {
                    val detailArray = response.getJSONArray("detail")
                    for (i in 0 until detailArray.length()) {
                        val jsonObject = detailArray.getJSONObject(i)

                        appIcons.add(
                            AppIcon(
                                jsonObject.getString("app_package"),
                                jsonObject.getString("app_name"),
                                jsonObject.getString("app_desc"),
                                -1,
                                jsonObject.getString("app_icon")
                            )
                        )
                    }
                } catch (e: Exception) {
                }
                // Runs whether parsing succeeded or failed, so the placeholder's removal always
                // reaches the grid.
                findViewById<RecyclerView>(R.id.rvMoreApps).adapter?.notifyDataSetChanged()
            },
            Response.ErrorListener {
                // On a network or server error, the grid only loses its placeholder.
                appIcons.remove(refreshingIcon)
                findViewById<RecyclerView>(R.id.rvMoreApps).adapter?.notifyDataSetChanged()
            })

        // The request is queued here and its callbacks run later, after onCreate has returned.
        Server.getInstance(this).addToRequestQueue(detailRequest)
    }




    /**
     * With a null body, this JsonObjectRequest constructor issues a GET.
     */
    private fun getLocalInterstitialAd() {
        val localInterstitialRequest = JsonObjectRequest(
            "https://moreapps.example/?p=api_get_interstitial&pkg=" + packageName,
            null,
            Response.Listener { response ->
                try {
                    Log.d("TARO",response.toString())
                    // When status is true, the image at img_url is loaded into the overlay. A
                    // successful load dismisses the dialog and fades the overlay in. A failed load
                    // only dismisses the dialog, so the overlay stays hidden.
                    if (response.getBoolean("status")) {
                        val localInterstitial = findViewById<ImageView>(R.id.ivLocalInterstitial)
                        Picasso.get().load(response.getString("img_url"))
                            .into(localInterstitial, object : Callback {
                                override fun onSuccess() {
                                    progressDialog.dismiss()
                                    openLocalInterstitial(null)
                                }

                                override fun onError(e: Exception?) {
                                    progressDialog.dismiss()
                                }
                            })
                        // Tapping the image opens the advertised package on the Play Store. The
                        // listener is attached before the image has finished loading.
                        val adPackageName = response.getString("package_name")
                        localInterstitial.setOnClickListener {
                            Utilities.showOnPlayStore(this, adPackageName)
                        }
                    } else {
                        // A false status means there is no interstitial to show, so startup simply
                        // ends the wait.
                        progressDialog.dismiss()
                    }
                } catch (e: Exception) {
                    // Any JSON error, such as a missing status or img_url key, still dismisses the
                    // dialog so startup is not left waiting.
                    progressDialog.dismiss()
                }
            }, Response.ErrorListener { error ->
                progressDialog.dismiss()
            }
        )
        Server.getInstance(this).addToRequestQueue(localInterstitialRequest)
    }

    /**
     * Fades the overlay to transparent over 300 ms and only then sets it GONE, so it stays laid
     * out until the fade ends.
     */
    fun closeLocalInterstitial(view: View?) {
        findViewById<FrameLayout>(R.id.flLocalInterstitial).animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                findViewById<FrameLayout>(R.id.flLocalInterstitial).visibility = View.GONE
            }
            .start()
    }

    /**
     * Sets the overlay VISIBLE at alpha 0 before animating to 1. This way it fades in from fully
     * transparent even if a close left it at GONE or partway faded.
     */
    fun openLocalInterstitial(view: View?) {
        findViewById<FrameLayout>(R.id.flLocalInterstitial).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.flLocalInterstitial).alpha = 0f
        findViewById<FrameLayout>(R.id.flLocalInterstitial).animate()
            .alpha(1f)
            .setDuration(300)
            .start()
    }

    /**
     * Collects only the permissions not yet granted and requests them all in one call.
     */
    private fun askForPermission() {
        val permissionsNeeded = ArrayList<String>()
        if (ContextCompat.checkSelfPermission(
                this@MainActivity,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        )
            permissionsNeeded.add(Manifest.permission.CAMERA)
        if (ContextCompat.checkSelfPermission(
                this@MainActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        )
            permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (ContextCompat.checkSelfPermission(
                this@MainActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        )
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // When nothing is missing, it returns without calling requestPermissions.
        if (permissionsNeeded.isEmpty())
            return

        ActivityCompat.requestPermissions(
            this@MainActivity, permissionsNeeded.toTypedArray(),
            PERMISSION_REQUEST
        )
    }

    /**
     * Starts PhotoCaptureActivity and then asks both managers to show their interstitials.
     */
    private fun openPhotoCaptureActivity() {
        startActivity(Intent(this@MainActivity, PhotoCaptureActivity::class.java))
        fbAdsManager.showInterstitial()
        googleAdManager.showInterstitial()
    }

    /**
     * Returns true only when CAMERA, READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE are all
     * granted. It checks them in that order and returns false at the first one missing.
     */
    private fun isAllPermissionGranted(): Boolean {

        if (ContextCompat.checkSelfPermission(
                this@MainActivity,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        )
            return false
        else if (ContextCompat.checkSelfPermission(
                this@MainActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        )
            return false
        else if (ContextCompat.checkSelfPermission(
                this@MainActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        )
            return false

        else return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Ignores requestCode and grantResults and rechecks the live permission state. The capture
        // screen therefore opens only when all three are granted after the dialog, and a partial
        // grant does nothing until the button is pressed again.
        if (isAllPermissionGranted())
            openPhotoCaptureActivity()
    }

    override fun onDestroy() {
        super.onDestroy()
        // fbAdsManager is the only ad manager given a destroy call here.
        fbAdsManager.destroy()
    }
}
