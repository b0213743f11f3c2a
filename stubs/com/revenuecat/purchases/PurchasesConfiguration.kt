// Stand-in for RevenueCat's PurchasesConfiguration: what Purchases.configure is given (built with
// PurchasesConfiguration.Builder(context, apiKey).build()).
package com.revenuecat.purchases

import android.content.Context

class PurchasesConfiguration private constructor() {
    class Builder(context: Context, apiKey: String) {
        fun build(): PurchasesConfiguration = PurchasesConfiguration()
    }
}
