/*
 * Initializes the Google and Audience Network ad SDKs and registers an ad test device once, when
 * the application process starts.
 */
package com.cylafen.traditionalphotosuit

import android.app.Application
import com.cylafen.traditionalphotosuit.ads.GoogleAdManager
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds

class MyApplication: Application() {
    override fun onCreate() {
        super.onCreate()
        GoogleAdManager.initialize(this)
        AudienceNetworkAds.initialize(this)
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID")
    }
}
