/*
 * Wraps one interstitial and one native ad object. loadInterstitial must run, and its ad must
 * finish loading, before showInterstitial has any effect. loadNativeAd renders the ad into the
 * given container once it arrives. destroy releases both objects and belongs in the owner's
 * teardown.
 */
package com.cylafen.traditionalphotosuit.ads

import android.content.Context
import android.util.Log
import androidx.appcompat.widget.LinearLayoutCompat
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeAdView

/**
 * Interstitial and native ads through the Audience Network SDK. Only a loaded interstitial is shown.
 */
class FbAdsManager(private val context: Context) {
    private var interstitialAd: InterstitialAd? = null
    private var nativeAd: NativeAd? = null

    fun loadInterstitial() {
        // The previous interstitial is released before it is replaced, so calling this again after
        // a show starts a fresh load.
        interstitialAd?.destroy()
        interstitialAd = InterstitialAd(context, INTERSTITIAL_PLACEMENT_ID).apply {
            setAdListener(object : InterstitialAdListener {
                override fun onAdLoaded(ad: Ad) {}

                // Failures are only logged. The object stays in place and reports itself as not
                // loaded.
                override fun onError(ad: Ad, adError: AdError) {
                    Log.d(TAG, "Interstitial not loaded: ${adError.errorMessage}")
                }
            })
            loadAd()
        }
    }

    fun showInterstitial() {
        // This does nothing before a load completes or after a failed load.
        if (interstitialAd?.isAdLoaded() == true)
            interstitialAd?.show()
    }

    fun loadNativeAd(container: LinearLayoutCompat) {
        nativeAd = NativeAd(context, NATIVE_PLACEMENT_ID).apply {
            setAdListener(object : NativeAdListener {
                override fun onAdLoaded(ad: Ad) {
                    // The container is cleared first, so a repeated load leaves only the newest ad
                    // view.
                    container.removeAllViews()
                    container.addView(NativeAdView.render(context, this@apply))
                }

                override fun onError(ad: Ad, adError: AdError) {
                    Log.d(TAG, "Native ad not loaded: ${adError.errorMessage}")
                }
            })
            loadAd()
        }
    }

    fun destroy() {
        interstitialAd?.destroy()
        nativeAd?.destroy()
    }

    companion object {
        const val TAG = "FbAdsManager"
        const val INTERSTITIAL_PLACEMENT_ID = "YOUR_INTERSTITIAL_PLACEMENT_ID"
        const val NATIVE_PLACEMENT_ID = "YOUR_NATIVE_PLACEMENT_ID"
    }
}
