/*
 * Opens PhotoEditActivity1 on a 200x160 red image, passed as a file URI string in the filename
 * extra. The tests check eraser strokes against the bitmap's alpha and the flip button against the
 * image matrix. They also check that PhotoSetupActivity shows the app name as the first child of
 * its layout.
 */
package com.cylafen.traditionalphotosuit

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhotoEditActivity1Test {
    private fun open(): PhotoEditActivity1 {
        // Each call writes a new image file, so tests do not share the bitmap they erase.
        val uri = Uri.fromFile(imageFile(200, 160, Color.RED))
        val intent = Intent(RuntimeEnvironment.getApplication(), PhotoEditActivity1::class.java)
            .putExtra("filename", uri.toString())
        return Robolectric.buildActivity(PhotoEditActivity1::class.java, intent).setup().get()
    }

    @Test
    fun eraserClearsThePixelsUnderTheStrokeBeforeAndAfterAMove() {
        val activity = open()
        val photo = activity.findViewById<ImageView>(R.id.ivPhoto)
        val bitmap = (photo.drawable as BitmapDrawable).bitmap
        assertEquals(200 to 160, bitmap.width to bitmap.height)
        fun alpha(x: Int, y: Int) = Color.alpha(bitmap.getPixel(x, y))

        activity.findViewById<View>(R.id.btnEraser).performClick()
        activity.findViewById<SeekBar>(R.id.sbOffset).progress = 20
        assertEquals("20", activity.findViewById<TextView>(R.id.tvOffsetValue).text)
        // With offset 20, a stroke along y 40 clears bitmap row 20.
        stroke(photo, 20f, 40f, 60f, 40f, 100f, 40f)
        assertEquals(0, alpha(60, 20))
        // Row 60 lies outside the stroke, so it keeps full alpha.
        assertEquals(255, alpha(60, 60))

        // Dragged down by 50 px: the finger at 150 (less the offset 20) is over the bitmap's row 80.
        activity.findViewById<View>(R.id.btnMove).performClick()
        // In move mode the same kind of stroke drags the image 50 px down instead of erasing.
        stroke(photo, 100f, 100f, 100f, 150f)
        activity.findViewById<View>(R.id.btnEraser).performClick()
        stroke(photo, 20f, 150f, 60f, 150f, 100f, 150f)
        assertEquals(0, alpha(60, 80))
        assertEquals(255, alpha(60, 130))
    }

    @Test
    fun flipMirrorsThePhotoAboutTheViewCentre() {
        val photo = open().findViewById<ImageView>(R.id.ivPhoto)
        photo.rootView.findViewById<View>(R.id.btnFlip).performClick()
        val point = floatArrayOf(0f, 10f).also { photo.imageMatrix.mapPoints(it) }
        // Image point (0, 10) must land at (width, 10), so the image's left edge is mirrored onto
        // the view's right edge.
        assertEquals(listOf(photo.width.toFloat(), 10f), point.toList())
    }

    @Test
    fun photoSetupShowsItsLayout() {
        // Only the first child of the content root is checked, and it must be a TextView showing
        // the app name.
        val activity = Robolectric.buildActivity(PhotoSetupActivity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals(activity.getString(R.string.app_name), (content.getChildAt(0) as TextView).text)
    }
}
