/*
 * Bundles one app's store path, name, text, drawable id and optional icon URL.
 */
package com.cylafen.traditionalphotosuit.models

import androidx.annotation.DrawableRes

data class AppIcon(
    var playStorePath: String,
    var appName: String = "",
    var appDesc: String = "",
    @DrawableRes var icon: Int = -1,
    var iconUrl: String? = null
)
