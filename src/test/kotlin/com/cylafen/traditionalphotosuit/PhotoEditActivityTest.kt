/*
 * Robolectric tests for PhotoEditActivity, each starting it on a 200 by 200 blue PNG passed
 * through PhotoCaptureActivity's static mEditImageBytes and driving it with clicks and synthetic
 * touches. Eraser and repair strokes are judged by overlay pixels, where 0 means still
 * transparent, and save and share are judged by the file in the public Pictures directory. Sticker
 * steps idle the main looper after each click, so posted layout work runs before the views are
 * read or touched.
 */
package com.cylafen.traditionalphotosuit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.cylafen.views.StickerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class PhotoEditActivityTest {
    private lateinit var activity: PhotoEditActivity
    private val photo get() = activity.findViewById<ImageView>(R.id.ivPhotoEdit)
    private val overlay get() = (activity.findViewById<ImageView>(R.id.ivOverlay).drawable as BitmapDrawable).bitmap
    private val pictures get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

    @Before
    fun setUp() {
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        // A static field outlives the test, so every setUp writes it again before building the
        // activity.
        PhotoCaptureActivity.mEditImageBytes =
            ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        activity = Robolectric.buildActivity(PhotoEditActivity::class.java).setup().get()
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun eraserPaintsWhiteAboveTheFingerByTheOffsetAndRepairClearsIt() {
        // With offset 1 the test expects paint 50 px above the finger: the stroke runs along y =
        // 150, yet white appears at y = 100 and the touched row stays transparent.
        activity.findViewById<SeekBar>(R.id.sbOffset).progress = 1
        stroke(photo, 20f, 150f, 60f, 150f, 100f, 150f)
        assertEquals(Color.WHITE, overlay.getPixel(60, 100))
        assertEquals(0, overlay.getPixel(60, 150))

        // Repair keeps offset 1, so the same stroke turns the white at y = 100 back to 0.
        click(R.id.btnRepair)
        stroke(photo, 20f, 150f, 60f, 150f, 100f, 150f)
        assertEquals(0, overlay.getPixel(60, 100))
    }

    @Test
    fun movesShorterThanTheTouchToleranceDrawNothing() {
        // The only move is 3 px across and 2 px down, and even the down point at (50, 50) must
        // stay unpainted.
        stroke(photo, 50f, 50f, 53f, 52f)
        assertEquals(0, overlay.getPixel(50, 50))
    }

    @Test
    fun theBrushSizeSeekBarSetsTheStrokeWidth() {
        activity.findViewById<SeekBar>(R.id.sbEraserBrushSize).progress = 5
        assertEquals("Brush size: 5", activity.findViewById<TextView>(R.id.tvEraserBrushSize).text)
        stroke(photo, 20f, 100f, 60f, 100f, 100f, 100f)
        // 10 x 5 + 20 = 70 px wide: 30 px from the line is painted, 40 px is not.
        assertEquals(Color.WHITE, overlay.getPixel(60, 130))
        assertEquals(0, overlay.getPixel(60, 140))
    }

    @Test
    fun stickersAreAddedEditedDraggedAndDeleted() {
        click(R.id.btnSticker)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.clToolContainer1).visibility)
        val strip = activity.findViewById<RecyclerView>(R.id.rvStickers)
        // Idling runs the posted layout work so the strip's item views exist as children.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, strip.childCount)
        strip.getChildAt(1).performClick()
        val container = activity.findViewById<FrameLayout>(R.id.stickerContainer)
        shadowOf(Looper.getMainLooper()).idle()
        val sticker = container.getChildAt(0) as StickerView
        // Assumes a centred 64 px sticker: in a 400 by 600 container it would span x 168 to 232
        // and y 268 to 332.
        val left = (container.width - 64) / 2f
        val top = (container.height - 64) / 2f
        touch(sticker, MotionEvent.ACTION_DOWN, left + 32, top + 32)
        assertSame(sticker, activity.currentStickerView)
        // Drags it 30 px right and 20 px down, so its top-left corner moves from (left, top) to
        // (left + 30, top + 20).
        touch(sticker, MotionEvent.ACTION_MOVE, left + 62, top + 52)
        touch(sticker, MotionEvent.ACTION_UP, left + 62, top + 52)
        // A touch beside the sticker is left to the photo; its delete handle moved with it.
        assertFalse(touch(sticker, MotionEvent.ACTION_DOWN, left + 5, top + 5))
        // (left + 30, top + 20) is the dragged corner, and a tap there takes the sticker out of
        // the container.
        touch(sticker, MotionEvent.ACTION_DOWN, left + 30, top + 20)
        assertEquals(0, container.childCount)
    }

    @Test
    fun saveWritesPhotoOverlayAndStickersThenFinishesWithOk() {
        stroke(photo, 20f, 100f, 60f, 100f, 100f, 100f)
        click(R.id.btnSticker)
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<RecyclerView>(R.id.rvStickers).getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        click(R.id.btnSave)
        // single() fails unless save wrote exactly one file.
        val saved = BitmapFactory.decodeFile(pictures.listFiles()!!.single().path)
        assertEquals(200 to 200, saved.width to saved.height)
        // Red over 200 at the stroke shows the white overlay merged onto the blue photo, whose red
        // is 0, and blue at (10, 190) shows the photo kept elsewhere.
        assertTrue(Color.red(saved.getPixel(60, 100)) > 200 && Color.blue(saved.getPixel(10, 190)) > 200)
        val container = activity.findViewById<View>(R.id.stickerContainer)
        // Reads the file at the container's centre, where the added sticker sits, so the test
        // takes container and image coordinates to match.
        val center = saved.getPixel(container.width / 2, container.height / 2)
        assertTrue("%08x".format(center), Color.red(center) > 200 && Color.green(center) in 100..200)
        assertEquals("Photo saved successfully.", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelFinishesWithoutWriting() {
        click(R.id.btnCancel)
        assertTrue(activity.isFinishing)
        // isNullOrEmpty also passes when the directory does not exist, as listFiles then gives
        // null.
        assertTrue(pictures.listFiles().isNullOrEmpty())
    }

    @Test
    fun shareSendsTheSavedFileThroughTheFileProvider() {
        // As on a device, Pictures lies in the external storage directory (Robolectric keeps them apart); FileProvider's
        // static cache of roots still holds an earlier test's directory.
        ShadowEnvironment.setExternalStorageDirectory(pictures.parentFile!!.toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        click(R.id.btnShare)
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(activity.packageName))
        val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content" to "com.cylafen.traditionalphotosuit.provider", uri.scheme to uri.authority)
        // Sharing writes the file before sending it, and the URI's last segment is that file's
        // name.
        val file = pictures.listFiles()!!.single()
        assertEquals(file.name, uri.lastPathSegment)
        assertFalse(activity.isFinishing)
        // Saving after sharing adds no second file: the directory still lists just the shared one.
        click(R.id.btnSave)
        assertEquals(listOf(file), pictures.listFiles()!!.toList())
    }
}
