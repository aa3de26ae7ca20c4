/*
 * Shows a photo loaded from the URI passed in the launching intent, and lets the user pan,
 * pinch-zoom, rotate and mirror it through the ImageView's matrix, or paint strokes onto the
 * displayed bitmap with the eraser tool. onCreate must set mFileUri before setupCanvas reads it.
 * The touch listener routes each event by the tool held in action. In move mode, imageMatrix is
 * rebuilt from saveImageMatrix on every move, and when a finger lifts its translation and scale
 * are copied into the saved fields. eraseImage uses those saved fields to map touch points back
 * into bitmap coordinates, and the seek bar sets a vertical offset between the finger and the
 * stroke.
 */
package com.cylafen.traditionalphotosuit

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.cylafen.traditionalphotosuit.adapters.ImageSliderAdapter
import kotlinx.android.synthetic.main.activity_photo_edit1.*
import kotlin.math.atan2
import kotlin.math.sqrt

class PhotoEditActivity1 : AppCompatActivity() {
    private var mFileUri: Uri? = null
    private var imageSliderAdapter: ImageSliderAdapter? = null
    private var mBitmapPhoto: Bitmap? = null
    /**
     * Current tool, one of the ACTION_ constants; starting at ACTION_NONE means the first
     * selectTool call has no button highlight to clear.
     */
    private var action = ACTION_NONE
    private val imageMatrix = Matrix()
    /**
     * Snapshot of imageMatrix taken at gesture start, so each move event rebuilds from it instead
     * of compounding changes.
     */
    private val saveImageMatrix = Matrix()
    private val startPoint = PointF()
    private val midPoint = PointF()
    private val bgRemover = BackgroundRemover()

    /**
     * Translation and scale read from imageMatrix when a move-mode finger lifts; eraseImage
     * divides by the scales, so they start at 1.
     */
    private var savedScaleX = 1f
    private var savedScaleY = 1f
    private var savedTranslateX = 0f
    private var savedTranslateY = 0f

    /**
     * Scale and translation of the latest move event relative to the gesture-start snapshot.
     */
    private var scaleX = 1f
    private var scaleY = 1f
    private var translateX = 0f
    private var translateY = 0f

    /**
     * Finger spacing when the second finger came down; the zoom ratio is measured against it.
     */
    private var oldDist = 0f
    private var newRotation = 0f
    private var oldRotation = 0f
    private var deltaRotate = 0f
    private var lastEvent: FloatArray? = null
    private var midpointX = 0f
    private var midpointY = 0f
    /**
     * Starts at 0, which equals INPUT_MODE_DRAG.
     */
    private var inputMode = 0
    private var pointX = 0f
    private var pointY = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_photo_edit1)
        setupSlider()
        getFileUri()
        setupCanvas()
        setupUI()
    }

    /**
     * Decodes the photo scaled to the screen size, creates a blank ARGB_8888 bitmap of the same
     * size, binds it to the remover's canvas and shows it. It then copies the decoded image in, so
     * later path draws change the bitmap the ImageView displays.
     */
    private fun setupCanvas(){
        val displaymetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displaymetrics)
        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        // Throws if getFileUri has not set mFileUri.
        val scaledBitmap = Utils.getScaledBitmapFromFile(mFileUri!!, size.x, size.y, 0)
        mBitmapPhoto = Bitmap.createBitmap(
            scaledBitmap.width,
            scaledBitmap.height,
            Bitmap.Config.ARGB_8888
        )
        bgRemover.mCanvas.setBitmap(mBitmapPhoto)
        ivPhoto.setImageBitmap(mBitmapPhoto)
        bgRemover.mCanvas.drawBitmap(scaledBitmap, 0f, 0f, null)
        bgRemover.mCanvas.drawPath(bgRemover.drawPath, bgRemover.mPaint)
    }

    private fun setupUI(){
        setupSeekBar()
        clToolContainer1.visibility = View.GONE
        selectTool(ACTION_MOVE)
        btnMove.setOnClickListener { selectTool(ACTION_MOVE) }
        btnEraser.setOnClickListener { selectTool(ACTION_ERASE) }
        btnRepair.setOnClickListener { selectTool(ACTION_REPAIR) }
        // postScale composes the mirror with the current pan and zoom around the view centre; the
        // saved scale fields only update at the end of the next move gesture.
        btnFlip.setOnClickListener { imageMatrix.postScale(-1f, 1f, ivPhoto.width/2f, ivPhoto.height/2f); ivPhoto.imageMatrix = imageMatrix }

        ivPhoto.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                // Only erase and move consume touches; any other tool returns false.
                if(action == ACTION_ERASE){
                    return eraseImage(event)
                }
                else if(action == ACTION_MOVE){
                    when (event.action and MotionEvent.ACTION_MASK) {
                        MotionEvent.ACTION_DOWN -> {
                            // Snapshot the matrix and the touch point so moves translate relative
                            // to where the drag began.
                            saveImageMatrix.set(imageMatrix)
                            startPoint.set(event.x, event.y)
                            inputMode = INPUT_MODE_DRAG
                            lastEvent = null

                        }

                        // Reads the matrix cells directly, so the saved values reflect whatever
                        // pan, zoom, rotation or flip the matrix now holds.
                        MotionEvent.ACTION_UP,
                        MotionEvent.ACTION_POINTER_UP -> {
                            inputMode = INPUT_MODE_NONE
                            lastEvent = null
                            val values = FloatArray(9)
                            imageMatrix.getValues(values)
                            savedTranslateX = values[Matrix.MTRANS_X]
                            savedTranslateY = values[Matrix.MTRANS_Y]
                            savedScaleX = values[Matrix.MSCALE_X]
                            savedScaleY = values[Matrix.MSCALE_Y]
                        }

                        // Zoom mode starts only if the fingers are over 10 px apart, which keeps
                        // the ratio newDist / oldDist away from tiny divisors.
                        MotionEvent.ACTION_POINTER_DOWN -> {
                            oldDist = spacing(event)
                            if (oldDist > 10f) {
                                saveImageMatrix.set(imageMatrix)
                                midPoint(midPoint, event)
                                inputMode = INPUT_MODE_ZOOM
                            }

                            // Only checked for null, as a marker that a second finger went down in
                            // this gesture.
                            lastEvent = floatArrayOf(event.getX(0), event.getX(1), event.getX(0), event.getX(1))

                            oldRotation = rotation(event)

                        }

                        MotionEvent.ACTION_MOVE -> {
                            if (inputMode == INPUT_MODE_DRAG) {
                                imageMatrix.set(saveImageMatrix)
                                // Example: down at x 100, now at 130 gives a 30 px shift applied
                                // to the snapshot, not added to the previous move.
                                translateX = event.x - startPoint.x
                                translateY = event.y - startPoint.y
                                imageMatrix.postTranslate(translateX, translateY)
                            } else if (inputMode == INPUT_MODE_ZOOM) {
                                val newDist = spacing(event)
                                if (newDist > 10f) {
                                    imageMatrix.set(saveImageMatrix)
                                    // Example: oldDist 200 and newDist 300 give scale 1.5 about
                                    // the midpoint captured at pointer down.
                                    scaleX = newDist / oldDist
                                    scaleY = newDist / oldDist
                                    imageMatrix.postScale(scaleX, scaleY, midPoint.x, midPoint.y)
                                    midpointX = midPoint.x
                                    midpointY = midPoint.y
                                }

                                if (lastEvent != null && event.pointerCount == 2) {
                                    newRotation = rotation(event)
                                    // Angle change since the second finger went down; when the
                                    // spacing check above passed, it is applied to a matrix just
                                    // rebuilt from the snapshot.
                                    deltaRotate = newRotation - oldRotation

                                    // Rotate around the image centre in view coordinates
                                    val values = FloatArray(9)
                                    imageMatrix.getValues(values)
                                    val translateX = values[Matrix.MTRANS_X]
                                    val translateY = values[Matrix.MTRANS_Y]
                                    val scale = values[Matrix.MSCALE_X]
                                    // Centre estimate: translation plus half the view size times
                                    // the X scale cell.
                                    val xc = translateX + ivPhoto.width / 2 * scale
                                    val yc = translateY + ivPhoto.height / 2 * scale

                                    pointX = xc
                                    pointY = yc
                                    imageMatrix.postRotate(deltaRotate, xc, yc)


                                }
                            }
                        }

                    }
                    // Applied after every move-mode event, including down and up.
                    ivPhoto.imageMatrix = imageMatrix
                }
                else {
                    return false
                }

                return true
            }
        })
    }

    /**
     * Offset range is 0 to 200 px. Each change moves the eraser icon that far above the pointer
     * icon and is used by eraseImage to shift strokes upward.
     */
    private fun setupSeekBar(){
        sbOffset.max = 200
        sbOffset.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, threshold: Int, fromUser: Boolean) {
                bgRemover.threshold = threshold
                ivEraser.animate().y(ivEraserPointer.y - ivEraserPointer.height/2 - bgRemover.threshold).setDuration(0).start()
                tvOffsetValue.text = threshold.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })
    }

    /**
     * Maps view coordinates to bitmap coordinates by undoing the saved translate and scale.
     * Example: savedTranslateX 50, savedScaleX 2, touch x 250 gives bitmap x 100. The threshold is
     * then subtracted from y so the stroke lands above the finger. getAction is unmasked here, so
     * pointer down and up events fall to else and are not consumed.
     */
    private fun eraseImage(event: MotionEvent?): Boolean{
        if(event == null)return false
        val x = (event.x - savedTranslateX)/savedScaleX
        val y = (event.y - savedTranslateY)/savedScaleY
        when (event.getAction()) {
            MotionEvent.ACTION_DOWN -> bgRemover.drawPath.moveTo(x, y - bgRemover.threshold)
            MotionEvent.ACTION_MOVE -> {
                Log.d("MASOOM", "Drawing lines")

                // Both icons follow the raw screen position; the eraser icon sits threshold pixels
                // higher.
                ivEraserPointer.animate().x(event.rawX - ivEraserPointer.width/2).y(event.rawY - ivEraserPointer.height/2).setDuration(0).start()
                ivEraser.animate().x(event.rawX - ivEraser.width/2).y(event.rawY - ivEraser.height/2 - bgRemover.threshold).setDuration(0).start()
                bgRemover.drawPath.lineTo(x, y - bgRemover.threshold)
                // The whole accumulated path is drawn on each move, so earlier segments of the
                // stroke are drawn again.
                bgRemover.mCanvas.drawPath(bgRemover.drawPath, bgRemover.mPaint)
            }

            MotionEvent.ACTION_UP -> {
                // Clearing the path ends the stroke, so the next down starts a new one.
                bgRemover.drawPath.reset()
            }

            else -> return false
        }
        ivPhoto.invalidate()
        return true
    }

    /**
     * Clears the highlight of the previous tool and hides the eraser widgets, then highlights the
     * new tool and shows the widgets for erase and repair.
     */
    private fun selectTool(toolType: Int){
        when(action){
            ACTION_MOVE -> btnMove.setBackgroundColor(Color.TRANSPARENT)
            ACTION_ERASE -> btnEraser.setBackgroundColor(Color.TRANSPARENT)
            ACTION_REPAIR -> btnRepair.setBackgroundColor(Color.TRANSPARENT)
            ACTION_FLIP -> btnFlip.setBackgroundColor(Color.TRANSPARENT)
        }

        clToolContainer1.visibility = View.GONE
        ivEraser.visibility = View.GONE
        ivEraserPointer.visibility = View.GONE
        when(toolType){
            ACTION_MOVE -> {
                btnMove.setBackgroundColor(getResources().getColor(R.color.colorToolSelected))
            }

            ACTION_ERASE -> {
                btnEraser.setBackgroundColor(getResources().getColor(R.color.colorToolSelected))
                clToolContainer1.visibility = View.VISIBLE
                ivEraser.visibility = View.VISIBLE
                ivEraserPointer.visibility = View.VISIBLE
            }

            ACTION_REPAIR -> {
                btnRepair.setBackgroundColor(getResources().getColor(R.color.colorToolSelected))
                clToolContainer1.visibility = View.VISIBLE
                ivEraser.visibility = View.VISIBLE
                ivEraserPointer.visibility = View.VISIBLE
            }

            ACTION_FLIP -> {
                btnFlip.setBackgroundColor(getResources().getColor(R.color.colorToolSelected))
            }
        }

        action = toolType
    }

    /**
     * Angle in degrees, from -180 to 180, of the line from finger 1 to finger 0.
     */
    private fun rotation(event: MotionEvent): Float {
        val delta_x = (event.getX(0) - event.getX(1)).toDouble()
        val delta_y = (event.getY(0) - event.getY(1)).toDouble()
        val radians = atan2(delta_y, delta_x)
        return Math.toDegrees(radians).toFloat()
    }

    /**
     * Writes the average of the first two pointers into the given point instead of allocating a
     * new one.
     */
    private fun midPoint(point: PointF, event: MotionEvent) {
        val x = event.getX(0) + event.getX(1)
        val y = event.getY(0) + event.getY(1)
        point.set(x / 2, y / 2)
    }

    /**
     * Straight-line distance between the first two pointers.
     */
    private fun spacing(event: MotionEvent): Float {
        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)
        return sqrt((x * x + y * y).toDouble()).toFloat()
    }


    /**
     * Returns degrees to rotate when the bitmap's shape disagrees with the orientation. Example:
     * portrait with an 800x600 bitmap gives -90; a square bitmap gives 0.
     */
    private fun fixOrientation(bitmap: Bitmap, isPortrait: Boolean): Int {
        if (isPortrait) {
            if (bitmap.width > bitmap.height) {
                return -90
            }
        } else {
            if (bitmap.width < bitmap.height) {
                return 90
            }
        }
        return 0
    }

    private fun setupSlider(){
        // Swiping between pages is disabled.
        vpImageSlider.setPagingEnabled(false)
        imageSliderAdapter = ImageSliderAdapter(this)
        vpImageSlider.adapter = imageSliderAdapter
    }

    private fun getFileUri() {
        // The "filename" extra is parsed as a URI string.
        val filename = intent.getStringExtra("filename")
        mFileUri = Uri.parse(filename)
    }

    private fun alertDialog(title: String, message: String) {
        // Cancelable dialog with a title and message but no buttons.
        AlertDialog.Builder(this).setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .create()
            .show()
    }

    companion object {
        /**
         * ACTION_ values double as the tool ids passed to selectTool; NONE is -1 so it matches no
         * tool.
         */
        const val ACTION_MOVE = 0
        const val ACTION_ERASE = 1
        const val ACTION_REPAIR = 2
        const val ACTION_FLIP = 3
        const val ACTION_NONE = -1
        const val INPUT_MODE_DRAG = 0
        const val INPUT_MODE_ZOOM = 1
        const val INPUT_MODE_NONE = -1
    }
}
