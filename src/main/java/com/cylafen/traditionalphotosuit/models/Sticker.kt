/*
 * Names a sticker by its drawable resource. Because it is a data class, two stickers with the same
 * drawable are equal.
 */
package com.cylafen.traditionalphotosuit.models

import androidx.annotation.DrawableRes
import com.cylafen.traditionalphotosuit.R

/**
 * One sticker of the editor's strip; stickerList holds every sticker drawable.
 */
data class Sticker(@DrawableRes val icon: Int) {
    companion object {
        val stickerList = listOf(
            Sticker(R.drawable.sticker_1),
            Sticker(R.drawable.sticker_2),
            Sticker(R.drawable.sticker_3)
        )
    }
}
