// Stand-in for the Google Mobile Ads SDK's AdError: why an ad could not be shown.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString(): String = "AdError(code=$code, message=$message, domain=$domain)"
}
