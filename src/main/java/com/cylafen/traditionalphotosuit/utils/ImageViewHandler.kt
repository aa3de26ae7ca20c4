/*
 * Turns touches on one ImageView into its image matrix: one finger drags, and two fingers scale
 * about their midpoint and rotate by the change in their angle. A gesture snapshots the matrix as
 * it starts, moves rebuild the matrix from that snapshot, and the result is assigned to the view.
 * inputMode carries the gesture between events, and lifting any finger ends it.
 */
package com.cylafen.traditionalphotosuit.utils

import android.graphics.Matrix
import android.graphics.PointF
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import kotlin.math.atan2
import kotlin.math.sqrt

class ImageViewHandler(private val imageView: ImageView) : View.OnTouchListener {
    private var imageMatrix = Matrix()

    // remember some things for zooming
    private var saveImageMatrix = Matrix()
    private var startPoint = PointF()
    private var midPoint = PointF()
    private var oldDist = 0f
    private var oldRotation = 0f
    private var newRotation = 0f

    /**
     * Only whether this is null is read: non-null means a second finger went down in this gesture.
     */
    private var lastEvent: FloatArray? = null

    //input mode
    private var inputMode: Int = INPUT_MODE_NONE

    companion object {
        const val ACTION_NONE = -1
        const val ACTION_MOVE = 0
        const val ACTION_ERASE = 1
        const val ACTION_REPAIR = 2
        const val ACTION_FLIP = 3


        const val INPUT_MODE_NONE  = -1
        const val INPUT_MODE_DRAG = 0
        const val INPUT_MODE_ZOOM = 1
    }


    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        Log.d("MASOOM", "TOUCH HANDLER")
        if (event == null) throw  NullPointerException()
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // save matrix as the base for dragging
                saveImageMatrix.set(imageMatrix)

                // remember start
                startPoint.set(event.x, event.y)
                inputMode = INPUT_MODE_DRAG
                lastEvent = null
            }

            // Lifting any finger ends the gesture, so a finger left down moves nothing until a new
            // ACTION_DOWN.
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP -> {
                inputMode = INPUT_MODE_NONE
                lastEvent = null
            }


            MotionEvent.ACTION_POINTER_DOWN -> {
                oldDist = spacing(event)
                // Fingers 10 px apart or less don't start a zoom, which keeps tiny spacings out of
                // the scale divisor.
                if (oldDist > 10f) {
                    saveImageMatrix.set(imageMatrix)
                    midPoint(midPoint, event)
                    inputMode = INPUT_MODE_ZOOM
                }

                lastEvent = FloatArray(4).apply {
                    this[0] = event.getX(0)
                    this[1] = event.getX(1)
                    this[2] = event.getX(0)
                    this[3] = event.getX(1)
                }

                oldRotation = rotation(event)
            }

            MotionEvent.ACTION_MOVE -> {
                when (inputMode) {
                    INPUT_MODE_DRAG -> {
                        // Restarting from the snapshot makes the offset the total since
                        // ACTION_DOWN, not a sum of steps.
                        imageMatrix.set(saveImageMatrix)
                        val dx: Float = event.x - startPoint.x
                        val dy: Float = event.y - startPoint.y
                        imageMatrix.postTranslate(dx, dy)
                    }
                    INPUT_MODE_ZOOM -> {
                        val newDist: Float = spacing(event)

                        if (newDist > 10f) {
                            imageMatrix.set(saveImageMatrix)
                            // For example, oldDist 100 and newDist 150 scale the snapshot by 1.5
                            // about midPoint.
                            val scale = newDist / oldDist
                            imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y)
                        }

                        // Rotation reads pointers 0 and 1, so it runs only when exactly two
                        // fingers are down.
                        if (lastEvent != null && event.pointerCount == 2) {
                            newRotation = rotation(event)
                            val r = newRotation - oldRotation

                            val f = FloatArray(9)
                            imageMatrix.getValues(f)
                            val translateX = f[Matrix.MTRANS_X]
                            val translateY = f[Matrix.MTRANS_Y]

                            // The pivot is the translation plus half the view size times the x
                            // scale: translation (100, 50), a 400 by 300 view and scale 2 give
                            // (500, 350).
                            val dx = imageView.width / 2 * f[Matrix.MSCALE_X]
                            val dy = imageView.height / 2 * f[Matrix.MSCALE_X]
                            imageMatrix.postRotate(r, translateX + dx, translateY + dy)
                        }

                    }
                }
            }
            else -> {

                return false
            }
        }

        imageView.imageMatrix = imageMatrix
        return true
    }

    /**
     * Angle in degrees, from -180 to 180, of the line from pointer 1 to pointer 0; pointer 0 at
     * (10, 10) and pointer 1 at (0, 0) give 45.
     */
    private fun rotation(event: MotionEvent): Float {
        val deltaX = (event.getX(0) - event.getX(1)).toDouble()
        val deltaY = (event.getY(0) - event.getY(1)).toDouble()
        val radians = atan2(deltaY, deltaX)
        return Math.toDegrees(radians).toFloat()
    }

    private fun midPoint(point: PointF, event: MotionEvent) {
        val x = event.getX(0) + event.getX(1)
        val y = event.getY(0) + event.getY(1)
        point.set(x / 2, y / 2)
    }

    /**
     * Straight-line distance between pointers 0 and 1; offsets of 3 and 4 give 5.
     */
    private fun spacing(event: MotionEvent): Float {
        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)
        return sqrt(x * x + y * y)
    }


    // Rotate the image by the specified degree.
    fun rotate(degree: Int) {
        // Turns about the origin and only changes the field; the view shows it when onTouch next
        // assigns the matrix.
        imageMatrix.postRotate(degree.toFloat())
    }

}
