// Stand-in for RevenueCat's StoreProduct and Price: a product of the stand-in's store and its
// price (product.price.formatted).
package com.revenuecat.purchases.models

class StoreProduct(val id: String, val price: Price)

class Price(val formatted: String)
