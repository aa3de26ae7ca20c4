/*
 * Runs a camera screen where the user frames a shot under a frame slider, captures or picks a
 * photo, then edits or saves the composed result. Capturing goes from the capture button through
 * CameraView's callback into processImage, which scales the picture and hands it to
 * startPhotoPreview. The isCameraRunning flag is the shared state deciding what capture, save and
 * onResume do: true means camera mode, false means a photo is on screen. Save and edit both render
 * flEditedPhotoContainer's drawing cache, and saves are written on a lazily created background
 * thread. Ads are shown after editing, picking from the gallery and saving.
 */
package com.cylafen.traditionalphotosuit

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.cylafen.traditionalphotosuit.adapters.ImageSliderAdapter
import com.cylafen.traditionalphotosuit.ads.FbAdsManager
import com.cylafen.traditionalphotosuit.ads.GoogleAdManager
import com.cylafen.traditionalphotosuit.utils.ImageViewHandler
import com.google.android.cameraview.AspectRatio
import com.google.android.cameraview.CameraView
import kotlinx.android.synthetic.main.activity_photo_capture.*
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class PhotoCaptureActivity : AppCompatActivity() {

    private lateinit var googleAdManager: GoogleAdManager
    private lateinit var fbAdsManager: FbAdsManager
    /**
     * Facing and flash are remembered here so startCamera can reapply them whenever the camera
     * restarts.
     */
    private var cameraFacing: Int = CameraView.FACING_BACK
    private var cameraFlash: Int = CameraView.FLASH_OFF
    private lateinit var imageSliderAdapter: ImageSliderAdapter
    private lateinit var imageHandler: ImageViewHandler
    /**
     * Created on first save by getBackgroundHandler; its looper is quit in onDestroy.
     */
    private var mBackgroundHandler: Handler? = null
    /**
     * Starts true so the first onResume opens the camera; false while a photo is shown.
     */
    private var isCameraRunning: Boolean = true
    /**
     * Holds only the latest dialog, so onDestroy dismisses that one alone.
     */
    var alertDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_capture)
        window.addFlags(FLAG_KEEP_SCREEN_ON)
        setupUI()

        fbAdsManager = FbAdsManager(this)
        fbAdsManager.loadInterstitial()

        googleAdManager = GoogleAdManager(this)
        googleAdManager.loadInterstital()

        setupSlider()
        imageHandler = ImageViewHandler(ivPhoto)

        // The camera is stopped as soon as the picture arrives, so the live feed freezes before
        // the preview replaces it.
        cameraView.addCallback(object : CameraView.Callback() {
            override fun onPictureTaken(cameraView: CameraView?, data: ByteArray?) {
                cameraView?.stop()
                processImage(data)
            }
        })


    }

    /**
     * Null data returns early, leaving the capture button as it was.
     */
    private fun processImage(data: ByteArray?) {
        if (data == null)
            return
        // The picture is stretched to exactly the camera view's current pixel size, without
        // keeping its aspect ratio: a 4000x3000 capture in a 1080x1920 view becomes 1080x1920.
        val bitMap = BitmapFactory.decodeByteArray(data, 0, data.size)
        val finaleBitmap: Bitmap =
            Bitmap.createScaledBitmap(bitMap, cameraView.width, cameraView.height, false)

        startPhotoPreview(finaleBitmap)

        ivPhoto.setOnTouchListener(imageHandler)
        // Re-enables the button that the capture click disabled.
        btnCapture.isEnabled = true
    }

    private fun setupSlider() {
        // With paging off, frames change only through the previous and next buttons.
        vpImageSlider.setPagingEnabled(false)
        imageSliderAdapter = ImageSliderAdapter(this)
        vpImageSlider.adapter = imageSliderAdapter
    }

    private fun setupUI() {
        btnSwitchCamera.setOnClickListener { view: View -> toggleCameraFace(view) }
        btnCapture.setOnClickListener { view ->

            if (isCameraRunning) {
                // Disabled until processImage runs, so a second tap can't request another picture
                // mid-capture.
                view.isEnabled = false
                cameraView.takePicture()
            } else {
                startCamera()
            }
        }
        btnPreviousFrame.setOnClickListener {
            try {
                // Any exception thrown by the pager is swallowed, so a failed step leaves the
                // frame unchanged.
                vpImageSlider.currentItem = vpImageSlider.currentItem - 1
            } catch (e: Exception) {
            }
        }
        btnNextFrame.setOnClickListener {
            try {
                vpImageSlider.currentItem = vpImageSlider.currentItem + 1
            } catch (e: Exception) {
            }
        }
        // The whole container is rendered, so the edit screen receives the photo together with
        // whatever the container draws over it.
        btnEdit.setOnClickListener {
            flEditedPhotoContainer.isDrawingCacheEnabled = true
            flEditedPhotoContainer.buildDrawingCache()
            val bitmap = flEditedPhotoContainer.drawingCache
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            // The bytes pass through the companion field; the intent below carries no extras.
            mEditImageBytes = stream.toByteArray()
            try {
                // The cache is released only after compressing, since the compress call read from
                // the view's own cache bitmap.
                flEditedPhotoContainer.destroyDrawingCache()
            } catch (e: Exception) {
            }
            val intent = Intent(this, PhotoEditActivity::class.java)
            startActivityForResult(intent, EDIT_REQUEST_CODE)
            fbAdsManager.showInterstitial()
            googleAdManager.showInterstitial()
        }
        btnSave.setOnClickListener {
            // Saving needs a shown photo; after saving, the camera restarts and clears it.
            if (isCameraRunning) {
                showAlert("No photo", "Please capture a photo first.")
                return@setOnClickListener
            }
            saveImage()
            startCamera()
        }
        btnGallery.setOnClickListener {
            val photoPickerIntent = Intent(Intent.ACTION_GET_CONTENT)
            photoPickerIntent.type = "image/*"
            // The result comes back to onActivityResult under GALLERY_REQUEST_CODE.
            startActivityForResult(
                Intent.createChooser(photoPickerIntent, "Select a photo"),
                GALLERY_REQUEST_CODE
            )
        }
        btnFlashToggle.setOnClickListener {
            cameraView.flash =
                if (cameraView.flash == CameraView.FLASH_OFF) CameraView.FLASH_ON else CameraView.FLASH_OFF
            // Stored so a later startCamera restores the same flash mode.
            cameraFlash = cameraView.flash
        }
    }

    private fun saveImage() {

        // The file name and the shot are taken on the main thread before the save is queued, since the caller
        // restarts the camera (clearing the photo) right after.
        val fileName = Utils.createFilePath("PUPS")
        flEditedPhotoContainer.isDrawingCacheEnabled = true
        flEditedPhotoContainer.buildDrawingCache()
        // A separate immutable copy, so the background thread keeps its own bitmap while the
        // view's cache changes.
        val shot = flEditedPhotoContainer.drawingCache.copy(Bitmap.Config.ARGB_8888, false)
        // Saves run one at a time, in order, on the single background thread.
        getBackgroundHandler().post {
            val directory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            )
            if (!directory.exists()) {
                directory.mkdirs()
            }
            val file = File(directory, fileName)

            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(file)
                shot.compress(
                    Bitmap.CompressFormat.JPEG,
                    80,
                    fos
                )
            } catch (e: Exception) {
                // On failure the media scan and ads are skipped; the finally block still closes
                // the stream.
                runOnUiThread { showAlert("Save Failed", "Can't save image to storage.") }
                return@post
            } finally {
                try {
                    fos?.close()
                } catch (e: Exception) {
                }
            }
            // Registers the new file with the media store so it appears in gallery apps.
            MediaScannerConnection.scanFile(this, arrayOf(file.toString()), null) { _, _ -> }
            // Dialogs and ads must run on the UI thread, not the background one.
            runOnUiThread {
                showAlert("Photo Saved", "Photo saved successfully.")

                //Show ad
                fbAdsManager.showInterstitial()
                googleAdManager.showInterstitial()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Gallery pick: the same state change as startPhotoPreview, but the bitmap is shown
        // unscaled.
        if (resultCode == RESULT_OK && requestCode == GALLERY_REQUEST_CODE) {

            val selectedImage = data?.data
            val bitMap: Bitmap =
                MediaStore.Images.Media.getBitmap(this.contentResolver, selectedImage)
            cameraView.stop()
            ivPhoto.setImageBitmap(bitMap)
            ivPhoto.setOnTouchListener(imageHandler)
            cameraView.visibility = View.GONE
            isCameraRunning = false
            ivPhoto.visibility = View.VISIBLE
            fbAdsManager.showInterstitial()
            googleAdManager.showInterstitial()
        }
        if (resultCode == RESULT_OK && requestCode == EDIT_REQUEST_CODE) {
            // recreate builds a fresh instance, so isCameraRunning starts true again and the next
            // onResume reopens the camera.
            recreate()
        }
    }

    companion object {
            /**
             * A companion field, so it outlives recreate and can be read by another activity in
             * the same process.
             */
            var mEditImageBytes: ByteArray? = null
            const val GALLERY_REQUEST_CODE: Int = 0
            const val EDIT_REQUEST_CODE: Int = 1
    }

    private fun toggleCameraFace(view: View) {
        // The button stays disabled while the facing switch is requested.
        view.isEnabled = false
        cameraView.facing =
            if (cameraView.facing == CameraView.FACING_BACK) CameraView.FACING_FRONT else CameraView.FACING_BACK
        cameraFacing = cameraView.facing
        view.isEnabled = true
    }

    private fun startCamera() {
        ivPhoto.setImageBitmap(null)
        ivPhoto.visibility = View.INVISIBLE
        cameraView.visibility = View.VISIBLE
        // This catch covers only the synchronous steps; exceptions inside the delayed block below
        // are thrown later on the main looper, not here.
        try {
            cameraView.facing = cameraFacing
            cameraView.flash = cameraFlash

            //then start cameraview after camerafacing update
            try {
                // The camera is stopped first so it starts fresh with the new facing and flash;
                // stop errors are ignored.
                cameraView.stop()
            } catch (e: Exception) {
            }

            // This runs 1000 ms later on the main thread. isCameraRunning only becomes true when
            // it runs. If the screen is paused by then, the camera is left closed and onResume starts it.
            Handler().postDelayed({
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    isCameraRunning = true
                    return@postDelayed
                }
                cameraView.start()

                isCameraRunning = true
                /*Check supported aspect ratios*/
                val supportedAspectRatios = cameraView.supportedAspectRatios
                supportedAspectRatios.forEach { aspectRatio: AspectRatio ->
                    Log.d("CameraDebug", "$aspectRatio")
                }

                //try 16:9 first, then fall back to 11:9 and 9:5
                try {
                    cameraView.setAspectRatio(AspectRatio.parse("16:9"))
                } catch (e: Exception) {
                    try {
                        cameraView.setAspectRatio(AspectRatio.parse("11:9"))
                    } catch (e: Exception) {
                        try {
                            cameraView.setAspectRatio(AspectRatio.parse("9:5"))
                        } catch (e: Exception) {
                        }
                    }
                }

            }, 1000)
        } catch (e: Exception) {
            e.printStackTrace()
            showAlert("Camera Failed", "Failed to start camera.")
        }

    }

    /**
     * Leaving camera mode here lets save proceed and makes the capture button restart the camera.
     */
    private fun startPhotoPreview(bitmap: Bitmap?) {
        ivPhoto.setImageBitmap(bitmap)
        ivPhoto.visibility = View.VISIBLE
        cameraView.stop()
        cameraView.visibility = View.INVISIBLE
        isCameraRunning = false
    }

    /**
     * Each call replaces alertDialog, so an earlier dialog is no longer tracked.
     */
    private fun showAlert(title: String, message: String) {
        alertDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .create()

        alertDialog?.show()
    }

    override fun onPause() {
        super.onPause()
        // isCameraRunning is left as is, so onResume restarts the camera only in camera mode.
        cameraView.stop()
    }

    override fun onResume() {
        super.onResume()
        if (isCameraRunning)
            startCamera()
    }


    override fun onDestroy() {
        super.onDestroy()
        fbAdsManager.destroy()

        // quitSafely still runs saves that were already posted before the thread ends.
        mBackgroundHandler?.looper?.quitSafely()

        alertDialog?.dismiss()
        mBackgroundHandler = null
    }

    private fun getBackgroundHandler(): Handler {
        // The thread is created once and reused; after onDestroy the handler is cleared.
        if (mBackgroundHandler == null) {
            val thread = HandlerThread("background")
            thread.start()
            mBackgroundHandler = Handler(thread.looper)
        }
        return mBackgroundHandler!!
    }
}
