// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback: what the app hears when a
// full-screen ad is dismissed or cannot be shown.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}
