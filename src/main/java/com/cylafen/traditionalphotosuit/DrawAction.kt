/*
 * Records one editing step as either a "pen" action, holding a point, color and threshold, or an
 * "eraser" action, holding a path and brush size. The type string tells which of these fields were
 * set.
 */
package com.cylafen.traditionalphotosuit

import android.graphics.Path
import android.graphics.Point

class DrawAction {
    var type: String
    var points: Point? = null
    var color: Int = 0
    var threshold: Int = 0
    var path: Path? = null
    var brushSize: Float = 0f

    constructor(p: Point, color: Int, threshold: Int) {
        this.type = "pen"
        this.points = p
        this.color = color
        this.threshold = threshold
    }

    constructor(
        p: Path,
        isEraser: Boolean,
        brushSize: Float
    ) {
        this.type = "eraser"
        this.path = p
        this.brushSize = brushSize
    }
}
