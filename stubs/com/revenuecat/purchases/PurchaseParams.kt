// Stand-in for RevenueCat's PurchaseParams: what purchaseWith buys (PurchaseParams.Builder(activity,
// package).build()).
package com.revenuecat.purchases

import android.app.Activity

class PurchaseParams private constructor(val packageToPurchase: Package) {
    class Builder(activity: Activity, private val packageToPurchase: Package) {
        fun build(): PurchaseParams = PurchaseParams(packageToPurchase)
    }
}
