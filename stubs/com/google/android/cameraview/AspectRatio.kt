// Stand-in for the camera view library's AspectRatio (com.google.android.cameraview): parse and toString.
package com.google.android.cameraview

data class AspectRatio(val x: Int, val y: Int) {
    override fun toString() = "$x:$y"

    companion object {
        fun parse(s: String): AspectRatio {
            val parts = s.split(":")
            require(parts.size == 2) { "Malformed aspect ratio: $s" }
            // Keeps 8:6 as given, where the real parse reduces it to 4:3.
            return AspectRatio(parts[0].toInt(), parts[1].toInt())
        }
    }
}
