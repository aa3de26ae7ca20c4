/*
 * Keeps the sticker's position as a rectangle in view coordinates. setImageResource sizes it to
 * the bitmap, onSizeChanged centres it once, touches move it, and onDraw paints the bitmap, frame
 * and handle from it. The owner must set the listener and switch edit mode on and off, since the
 * view only reports taps and never changes inEdit itself.
 */
package com.cylafen.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/**
 * Fills its parent and draws one sticker image in it. A touch on the image asks the listener to edit it and bring
 * it to front, then drags it; in edit mode a frame and a delete handle (top left corner) are drawn, and a tap on the
 * handle calls onDeleteClick. Touches outside the image are left to the views below.
 */
class StickerView(context: Context) : View(context) {
    interface OperationListener {
        fun onDeleteClick()
        fun onEdit(stickerView: StickerView?)
        fun onTop(stickerView: StickerView?)
    }

    private var bitmap: Bitmap? = null
    private var listener: OperationListener? = null
    private var inEdit = false
    private var dragging = false
    /**
     * Each new image clears this, so the next size change centres that image. After that, resizes
     * leave a dragged sticker where it is.
     */
    private var placed = false
    private val stickerRect = RectF()
    private var lastX = 0f
    private var lastY = 0f
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = Color.WHITE
    }
    private val deletePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }

    fun setImageResource(resId: Int) {
        bitmap = BitmapFactory.decodeResource(resources, resId)
        // The bitmap is drawn without scaling, so the rectangle takes the bitmap's width and
        // height.
        stickerRect.set(0f, 0f, bitmap!!.width.toFloat(), bitmap!!.height.toFloat())
        placed = false
        invalidate()
    }

    fun setOperationListener(listener: OperationListener) {
        this.listener = listener
    }

    fun setInEdit(isInEdit: Boolean) {
        inEdit = isInEdit
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (!placed) {
            // A new sticker starts in the middle.
            stickerRect.offsetTo((w - stickerRect.width()) / 2, (h - stickerRect.height()) / 2)
            placed = true
        }
    }

    override fun onDraw(canvas: Canvas) {
        val image = bitmap ?: return
        canvas.drawBitmap(image, stickerRect.left, stickerRect.top, null)
        if (inEdit) {
            canvas.drawRect(stickerRect, framePaint)
            canvas.drawCircle(stickerRect.left, stickerRect.top, DELETE_RADIUS, deletePaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val dx = event.x - stickerRect.left
                val dy = event.y - stickerRect.top
                // The handle is tested first, as a circle of radius 16 around the top left corner.
                // The circle reaches outside the image, so a tap at (left - 10, top - 5) still
                // deletes, since 100 + 25 <= 256.
                if (inEdit && dx * dx + dy * dy <= DELETE_RADIUS * DELETE_RADIUS) {
                    listener?.onDeleteClick()
                    return true
                }
                // Returning false on the down event means this view gets none of the gesture, so
                // the gesture falls to the views beneath.
                if (!stickerRect.contains(event.x, event.y)) return false
                listener?.onEdit(this)
                listener?.onTop(this)
                // Only a gesture that began on the image can move it.
                dragging = true
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                // Moves by the change since the previous event. With last (50, 50) and now (58,
                // 47), the sticker shifts 8 right and 3 up.
                stickerRect.offset(event.x - lastX, event.y - lastY)
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        // Recorded for every accepted event, including the down, so the first move measures from
        // the touch point.
        lastX = event.x
        lastY = event.y
        return true
    }

    companion object {
        const val DELETE_RADIUS = 16f
    }
}
