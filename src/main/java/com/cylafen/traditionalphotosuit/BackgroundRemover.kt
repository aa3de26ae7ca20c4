/*
 * Holds the shared state for erasing parts of a bitmap: the source and erased bitmaps, their
 * canvases, the current path, two paints, a selected color with threshold values, and the brush
 * size. The init block only sets up the erasing paint; callers read and write everything else.
 */
package com.cylafen.traditionalphotosuit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import androidx.annotation.ColorInt

class BackgroundRemover {

    var mBitmap: Bitmap? = null
    var erasedBitmap: Bitmap? = null

    @ColorInt
    var selectedColor: Int = 0
    var threshold: Int = 0
    var autoThreshold: Int = 50

    var mCanvas = Canvas()
    var mForegroundCanvas: Canvas? = null
    var drawPath = Path()

    var mPaint = Paint()
    var mBitmapPaint = Paint()

    var previousValue: Int = 0
    var pathList: List<Path> = emptyList<Path>()

    var pointerDx: Float = 0f
    var pointerDy: Float = 0f

    var canvasSaveMatrix = Matrix()

    var brushSize: Int = 50

    /**
     * With DST_IN, the destination is kept only where the source has alpha. Stroking with this
     * fully transparent paint therefore clears pixels along the path. strokeWidth is copied from
     * brushSize once here, so a later change to brushSize does not reach the paint by itself.
     */
    init {
        with(mPaint) {
            alpha = 0
            isAntiAlias = true
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            color = Color.TRANSPARENT
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            strokeWidth = brushSize.toFloat()
        }
    }

}
