// Stand-in for the Google Mobile Ads SDK's LoadAdError: why an ad could not be loaded (the ad
// stand-in's loads always succeed, so none is made).
package com.google.android.gms.ads

class LoadAdError : AdError()
