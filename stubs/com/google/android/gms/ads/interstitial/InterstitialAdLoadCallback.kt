// Stand-in for the Google Mobile Ads SDK's InterstitialAdLoadCallback: what the app hears when an
// interstitial load ends.
package com.google.android.gms.ads.interstitial

import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
