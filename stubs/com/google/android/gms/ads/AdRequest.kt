// Stand-in for the Google Mobile Ads SDK's AdRequest (com.google.android.gms:play-services-ads), which
// is not served here: an empty ad request, built with AdRequest.Builder().build().
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
