// Stand-in for the Audience Network SDK (com.facebook.ads), which is not served here: just the members that
// FbAdsManager and MyApplication call. No ad ever fills; each load tells its listener so.
package com.facebook.ads

import android.content.Context
import android.view.View
import android.widget.TextView

object AudienceNetworkAds {
    private var initialized = false

    fun initialize(context: Context) {
        initialized = true
    }

    fun isInitialized(context: Context) = initialized
}

object AdSettings {
    /**
     * Ignores the ID; the real SDK registers it for test ads.
     */
    fun addTestDevice(deviceId: String) {}
}

class AdError(val errorCode: Int, val errorMessage: String) {
    companion object {
        val NO_FILL = AdError(1001, "No fill")
    }
}

interface Ad {
    fun loadAd()
    fun isAdLoaded(): Boolean
    fun destroy()
}

interface AdListener {
    fun onAdLoaded(ad: Ad)
    fun onError(ad: Ad, adError: AdError)
}

interface InterstitialAdListener : AdListener

interface NativeAdListener : AdListener

open class StandInAd(val context: Context, val placementId: String) : Ad {
    private var listener: AdListener? = null

    fun setAdListener(listener: AdListener) {
        this.listener = listener
    }

    override fun loadAd() {
        listener?.onError(this, AdError.NO_FILL)
    }

    override fun isAdLoaded() = false

    override fun destroy() {
        listener = null
    }
}

class InterstitialAd(context: Context, placementId: String) : StandInAd(context, placementId) {
    fun show(): Boolean = isAdLoaded()
}

class NativeAd(context: Context, placementId: String) : StandInAd(context, placementId)

object NativeAdView {
    /**
     * Gives a TextView of the placement ID, where the real SDK lays out the ad's content.
     */
    fun render(context: Context, nativeAd: NativeAd): View = TextView(context).apply { text = nativeAd.placementId }
}
