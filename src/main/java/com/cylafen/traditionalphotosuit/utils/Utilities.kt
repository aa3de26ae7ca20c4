/*
 * Holds a helper that sends the user to an app's store listing.
 */
package com.cylafen.traditionalphotosuit.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object Utilities {
    /**
     * Opens the package's page in the store app, or its web page where no store app answers.
     */
    fun showOnPlayStore(context: Context, packageName: String) {
        // startActivity throws ActivityNotFoundException when nothing handles the market scheme.
        // That exception, and only that one, switches to the https address.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            )
        }
    }
}
