/*
 * Drives PhotoCaptureActivity under Robolectric with a fake camera image. setUp points the
 * cameraview.image property at a 40x30 green file before the activity is set up, so every capture
 * yields a green shot. Tests advance the main looper by hand, waiting one second for the camera to
 * open. They check the shown photo, started intents, dialogs and files in the public Pictures
 * folder. The last test drives ImageViewHandler directly on a bare ImageView.
 */
package com.cylafen.traditionalphotosuit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.cylafen.traditionalphotosuit.utils.ImageViewHandler
import com.google.android.cameraview.CameraView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class PhotoCaptureActivityTest {
    private lateinit var controller: ActivityController<PhotoCaptureActivity>
    /**
     * These are getters rather than fields because the activity can be recreated, and each view
     * must then be looked up again.
     */
    private val activity get() = controller.get()
    private val camera get() = activity.findViewById<CameraView>(R.id.cameraView)
    private val photo get() = activity.findViewById<ImageView>(R.id.ivPhoto)
    private val pictures get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

    @Before
    fun setUp() {
        // The property is set before setup so that the camera already finds the image.
        System.setProperty("cameraview.image", imageFile(40, 30, Color.GREEN).path)
        controller = Robolectric.buildActivity(PhotoCaptureActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        System.clearProperty("cameraview.image")
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun dialogMessage() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text

    private fun waitOneSecond() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Waits for the camera to open, taps capture, then runs the looper so the shot is delivered.
     */
    private fun capture() {
        waitOneSecond()
        click(R.id.btnCapture)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each colour channel may differ by up to 39 and alpha is ignored. The failure message shows
     * the actual colour as eight hex digits.
     */
    private fun assertColor(expected: Int, actual: Int) =
        assertTrue("%08x".format(actual), abs(Color.red(expected) - Color.red(actual)) < 40 &&
            abs(Color.green(expected) - Color.green(actual)) < 40 && abs(Color.blue(expected) - Color.blue(actual)) < 40)

    @Test
    fun captureFreezesTheShotAndCaptureAgainRestartsTheCamera() {
        // The camera opens only after the looper has run for a second.
        assertFalse(camera.isCameraOpened)
        waitOneSecond()
        assertTrue(camera.isCameraOpened)
        click(R.id.btnSwitchCamera)
        // The first flash tap turns the flash on, and a second tap turns it off.
        click(R.id.btnFlashToggle)
        assertEquals(CameraView.FACING_FRONT, camera.facing)
        assertEquals(CameraView.FLASH_ON, camera.flash)
        click(R.id.btnFlashToggle)
        assertEquals(CameraView.FLASH_OFF, camera.flash)

        capture()
        val shot = (photo.drawable as BitmapDrawable).bitmap
        // The frozen shot takes the camera view's size.
        assertEquals(camera.width to camera.height, shot.width to shot.height)
        assertColor(Color.GREEN, shot.getPixel(shot.width / 2, shot.height / 2))
        assertTrue(photo.visibility == View.VISIBLE && activity.findViewById<View>(R.id.btnCapture).isEnabled)
        // Capturing closes the camera, while the photo stays shown and capture stays enabled for a
        // retake.
        assertFalse(camera.isCameraOpened)

        // Tapping capture again reopens the camera after a second and hides the photo. The front
        // facing chosen earlier is kept.
        click(R.id.btnCapture)
        waitOneSecond()
        assertTrue(camera.isCameraOpened && photo.visibility == View.INVISIBLE)
        assertEquals(CameraView.FACING_FRONT, camera.facing)
    }

    @Test
    fun previousAndNextStepThroughTheFramesAndStopAtTheEnds() {
        val slider = activity.findViewById<ViewPager>(R.id.vpImageSlider)
        // Previous on the first frame stays at 0. Three nexts over the three frames stop at the
        // last index, 2.
        click(R.id.btnPreviousFrame)
        assertEquals(0, slider.currentItem)
        repeat(3) { click(R.id.btnNextFrame) }
        assertEquals(slider.adapter!!.count - 1, slider.currentItem)
    }

    @Test
    fun aPhotoPickedFromTheGalleryReplacesThePreview() {
        click(R.id.btnGallery)
        // The gallery request wraps an image picker in the EXTRA_INTENT extra.
        val request = shadowOf(activity).nextStartedActivityForResult
        val picker = request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", picker.action to picker.type)
        val picked = Intent().setData(Uri.fromFile(imageFile(30, 20, Color.RED)))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked)
        // Robolectric's MediaStore hands back a bitmap of its own for the picked URI.
        assertTrue(photo.drawable is BitmapDrawable && photo.visibility == View.VISIBLE)
        // The camera view is hidden once a picked photo takes its place.
        assertEquals(View.GONE, camera.visibility)
    }

    @Test
    fun savingWritesThePhotoWithItsFrame() {
        // Saving with no shot shows a prompt and writes nothing.
        click(R.id.btnSave)
        assertEquals("Please capture a photo first.", dialogMessage())
        assertTrue(pictures.listFiles().isNullOrEmpty())

        capture()
        click(R.id.btnSave)
        idleUntil { dialogMessage() == "Photo saved successfully." }
        // There must be exactly one file, and its name has the shape that Utils.createFilePath
        // gives for the PUPS prefix.
        val file = pictures.listFiles()!!.single()
        assertTrue(file.name, file.name.startsWith("PUPS_") && file.name.endsWith(".jpg"))
        val saved = BitmapFactory.decodeFile(file.path)
        assertColor(Color.GREEN, saved.getPixel(saved.width / 2, saved.height / 2))
        // Row 2 at mid width must be near the given frame colour, while the centre keeps the
        // photo's green.
        assertColor(Color.rgb(0xD3, 0x2F, 0x2F), saved.getPixel(saved.width / 2, 2))
    }

    @Test
    fun savingWhereThePhotoFileCantBeOpenedSaysItFailed() {
        capture()
        // The next file name, this second or the next, is taken by a folder, so the photo file can't be opened.
        val next = Utils.createFilePath("PUPS").substringAfterLast('_').removeSuffix(".jpg").toInt() + 1
        // The folder names use the same pattern as Utils.createFilePath, so they match the save's
        // file name character for character.
        listOf(0L, 1L).map { LocalDateTime.now().plusSeconds(it).format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) }
            .forEach { File(pictures, "PUPS_${it}_$next.jpg").mkdirs() }
        click(R.id.btnSave)
        idleUntil { dialogMessage() == "Can't save image to storage." }
    }

    @Test
    fun aCameraRestartDueDuringAPauseWaitsForTheResume() {
        capture()
        click(R.id.btnCapture)
        // The restart is asked for, then the activity pauses before the one-second delay ends. The
        // camera must stay closed until resume and open one second after it.
        controller.pause()
        waitOneSecond()
        assertFalse(camera.isCameraOpened)
        controller.resume()
        waitOneSecond()
        assertTrue(camera.isCameraOpened && photo.visibility == View.INVISIBLE)
    }

    @Test
    fun editHandsThePhotoToTheEditorAndRecreatesOnItsResult() {
        capture()
        click(R.id.btnEdit)
        val request = shadowOf(activity).nextStartedActivityForResult
        // The photo bytes are read from a companion field of PhotoCaptureActivity, and they must
        // decode to the green shot.
        assertEquals(PhotoEditActivity::class.java.name, request.intent.component!!.className)
        val handed = PhotoCaptureActivity.mEditImageBytes!!
        val bitmap = BitmapFactory.decodeByteArray(handed, 0, handed.size)
        assertColor(Color.GREEN, bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
        // A cancelled edit leaves the screen as it is, ready to edit (or save) again.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        click(R.id.btnEdit)
        val before = activity
        // An OK result recreates the activity, so after the looper runs, activity returns a new
        // instance.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(before, activity)
    }

    @Test
    fun imageViewHandlerDragsZoomsAndRotates() {
        // A 100x100 image sits in a 300x300 view. The MATRIX scale type makes the view use the
        // handler's matrix exactly as set.
        val view = ImageView(activity).apply {
            setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
            scaleType = ImageView.ScaleType.MATRIX
            setOnTouchListener(ImageViewHandler(this))
            layout(0, 0, 300, 300)
        }
        // Gives where the image matrix puts an image point, in view coordinates.
        fun mapped(x: Float, y: Float) = floatArrayOf(x, y).also { view.imageMatrix.mapPoints(it) }.toList()

        touch(view, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(view, MotionEvent.ACTION_MOVE, 40f, 30f)
        touch(view, MotionEvent.ACTION_UP, 40f, 30f)
        // A drag of (+30, +20) moves the image origin by the same amount.
        assertEquals(listOf(30f, 20f), mapped(0f, 0f))

        // Two fingers 100 px apart go to 150 px apart on the same line: 1.5 times about their midpoint (150, 100),
        // where the dragged image's (120, 80) lies.
        touch(view, MotionEvent.ACTION_DOWN, 100f, 100f)
        // The second pointer goes down at index 1, and the action packs that index into its upper
        // bits.
        touch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 200f, 100f)
        touch(view, MotionEvent.ACTION_MOVE, 75f, 100f, 225f, 100f)
        assertEquals(1.5f, FloatArray(9).also { view.imageMatrix.getValues(it) }[Matrix.MSCALE_X], 0.001f)
        assertEquals(listOf(150f, 100f), mapped(120f, 80f))

        // Turning the fingers a quarter turn turns the image a quarter turn.
        touch(view, MotionEvent.ACTION_MOVE, 150f, 25f, 150f, 175f)
        // The fingers stay 150 px apart, so the scale holds at 1.5 and only the angle changes. The
        // unit x vector therefore maps to (0, ±1.5), and the direction of the turn is not checked.
        val direction = floatArrayOf(1f, 0f).also { view.imageMatrix.mapVectors(it) }
        assertEquals(0f, direction[0], 0.01f)
        assertEquals(1.5f, abs(direction[1]), 0.01f)
    }
}
