package com.cylafen.traditionalphotosuit

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Creates the content providers that the manifest declares (Picasso's among them), as Android does when the app
 * starts; Robolectric leaves them out.
 */
fun installProviders() = with(RuntimeEnvironment.getApplication()) {
    packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.forEach {
        Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
    }
}

/**
 * Runs the main looper (and its clock) until the condition holds, while Volley, Picasso and the more-apps stand-in
 * work on their own threads.
 */
fun idleUntil(timeoutMillis: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}
