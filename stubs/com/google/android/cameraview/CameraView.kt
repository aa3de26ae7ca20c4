// Stand-in for the camera view library (com.google.android.cameraview), which is not served here, and for the
// camera itself: just the members that PhotoCaptureActivity and its layout use. While started it shows a plain
// preview; takePicture hands the callbacks, on the main thread, JPEG bytes of the frame in front of it: the image
// file that the system property "cameraview.image" names, else a plain frame of the view's size.
package com.google.android.cameraview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import java.io.ByteArrayOutputStream
import java.io.File

class CameraView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    abstract class Callback {
        abstract fun onPictureTaken(cameraView: CameraView?, data: ByteArray?)
    }

    private val callbacks = mutableListOf<Callback>()
    var isCameraOpened = false
        private set
    var facing = FACING_BACK
    var flash = FLASH_OFF
    var aspectRatio: AspectRatio = AspectRatio.parse("4:3")
        private set
    /**
     * Fixed here, where the real view reports what the device camera supports.
     */
    val supportedAspectRatios: Set<AspectRatio> = setOf(AspectRatio.parse("4:3"), AspectRatio.parse("16:9"))

    fun addCallback(callback: Callback) {
        callbacks.add(callback)
    }

    fun start() {
        isCameraOpened = true
        invalidate()
    }

    fun stop() {
        isCameraOpened = false
        invalidate()
    }

    fun setAspectRatio(ratio: AspectRatio) {
        require(ratio in supportedAspectRatios) { "Unsupported aspect ratio $ratio" }
        aspectRatio = ratio
    }

    /**
     * Does nothing while the camera is closed, as a real camera would.
     */
    fun takePicture() {
        // The real library throws IllegalStateException when takePicture is called before start.
        if (!isCameraOpened) return
        val image = System.getProperty("cameraview.image")?.let { File(it) }
        val data = if (image != null && image.isFile) image.readBytes() else {
            val frame = Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888)
            frame.eraseColor(previewColor())
            ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        }
        Handler(Looper.getMainLooper()).post { callbacks.forEach { it.onPictureTaken(this, data) } }
    }

    private fun previewColor() = if (facing == FACING_BACK) Color.rgb(90, 120, 160) else Color.rgb(160, 120, 90)

    override fun onDraw(canvas: Canvas) {
        if (isCameraOpened) canvas.drawColor(previewColor())
    }

    companion object {
        const val FACING_BACK = 0
        const val FACING_FRONT = 1
        const val FLASH_OFF = 0
        const val FLASH_ON = 1
    }
}
