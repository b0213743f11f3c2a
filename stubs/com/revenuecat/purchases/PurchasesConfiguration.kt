// Stand-in for RevenueCat's PurchasesConfiguration: what Purchases.configure is given (built with
// PurchasesConfiguration.Builder(context, apiKey).build()).
package com.revenuecat.purchases

import android.content.Context

class PurchasesConfiguration private constructor(val context: Context, val apiKey: String) {
    class Builder(private val context: Context, private val apiKey: String) {
        fun build(): PurchasesConfiguration = PurchasesConfiguration(context, apiKey)
    }
}
