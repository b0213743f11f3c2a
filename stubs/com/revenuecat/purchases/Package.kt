// Stand-in for RevenueCat's Package: one purchasable package of an offering and its store product.
package com.revenuecat.purchases

import com.revenuecat.purchases.models.StoreProduct

class Package internal constructor(val product: StoreProduct)
