/*
 * Keeps at most one loaded interstitial ad in a top-level variable. Loading fills it or clears it,
 * showing uses it, and removal drops it. After an ad is dismissed or fails to show, the variable
 * is cleared, a new load starts, and the caller's callback runs.
 */
package com.solmerix.mapgame.utils

import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.solmerix.mapgame.interstitialAdId

var mInterstitialAd: InterstitialAd? = null

fun loadInterstitial(context: Context) {
    val adRequest = AdRequest.Builder().build()

    InterstitialAd.load(
        context,
        interstitialAdId,
        adRequest,
        object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                mInterstitialAd = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mInterstitialAd = interstitialAd
            }
        }
    )
}

fun showInterstitial(context: Context, onAdDismissed: () -> Unit) {
    // Extract the activity from context
    val activity = context.findActivity()
    // If no ad is loaded or the context has no Activity, nothing is shown and onAdDismissed is not
    // called.
    if (mInterstitialAd != null && activity != null) {
        mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // An ad that can't be shown is done with too: the caller continues as on a dismissal.
                mInterstitialAd = null
                loadInterstitial(context)
                onAdDismissed()
            }

            override fun onAdDismissedFullScreenContent() {
                mInterstitialAd = null
                loadInterstitial(context)
                onAdDismissed()
            }
        }
        mInterstitialAd?.show(activity)
    }
}

fun removeInterstitial() {
    // The callback is detached first, so the dropped ad can no longer reload or call back.
    mInterstitialAd?.fullScreenContentCallback = null
    mInterstitialAd = null
}
