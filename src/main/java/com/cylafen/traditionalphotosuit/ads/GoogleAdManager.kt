/*
 * Holds one interstitial for the Google Mobile Ads SDK. initialize sets up the SDK for the app.
 * loadInterstital must be called, and its ad must load, before showInterstitial can show anything.
 */
package com.cylafen.traditionalphotosuit.ads

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

/**
 * Interstitial ads through the Google Mobile Ads SDK. Only a loaded interstitial is shown.
 */
class GoogleAdManager(private val context: Context) {
    private var interstitialAd: InterstitialAd? = null

    fun loadInterstital() {
        // Each call builds a new ad object and request, and drops the previous one.
        interstitialAd = InterstitialAd(context).apply {
            adUnitId = INTERSTITIAL_AD_UNIT_ID
            adListener = object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    Log.d(TAG, "Interstitial not loaded: $errorCode")
                }
            }
            loadAd(AdRequest.Builder().build())
        }
    }

    fun showInterstitial() {
        // This does nothing before a load finishes or after onAdFailedToLoad.
        if (interstitialAd?.isLoaded == true)
            interstitialAd?.show()
    }

    companion object {
        const val TAG = "GoogleAdManager"
        const val INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID"

        fun initialize(context: Context) {
            MobileAds.initialize(context)
        }
    }
}
