/*
 * Makes unique JPEG file names and decodes an image file into a bitmap that is shrunk to fit a box
 * and then rotated. The object holds one counter shared by every caller. Because of it, names made
 * within the same second still differ.
 */
package com.cylafen.traditionalphotosuit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

object Utils {
    /**
     * Every thread shares this counter, and incrementAndGet never returns the same number twice.
     * The first name made gets 1.
     */
    private val counter = AtomicInteger()

    /**
     * A new JPEG file name, unique by time and a counter, such as PUPS_20261215_213000_1.jpg.
     */
    fun createFilePath(prefix: String = "IMG"): String {
        val time = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return "${prefix}_${time}_${counter.incrementAndGet()}.jpg"
    }

    /**
     * Decodes the image file at the URI, scaled down to fit width x height and turned by the degrees.
     */
    fun getScaledBitmapFromFile(uri: Uri, width: Int, height: Int, degrees: Int): Bitmap {
        val bitmap = BitmapFactory.decodeFile(uri.path)
        // The scale is capped at 1, so an image is never enlarged. For example, 4000x3000 into a
        // 1000x1000 box gives min(1, 0.25, 0.333) = 0.25, which yields 1000x750 before rotation.
        val scale = minOf(1f, width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(degrees.toFloat())
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
