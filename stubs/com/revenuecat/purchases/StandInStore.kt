// Stand-in for the billing store behind RevenueCat (Google Play Billing), which cannot be reached
// here: the stand-in's own product list and the entitlements that are paid. Nothing is paid by
// default, so the Purchases stand-in answers unpaid; only tests may add to paidEntitlements.
package com.revenuecat.purchases

import androidx.annotation.VisibleForTesting
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.StoreProduct
import java.util.concurrent.ConcurrentHashMap

object StandInStore {
    /** The products on sale, each unlocking the entitlement of the same identifier. */
    val products: List<StoreProduct> = listOf(
        StoreProduct(id = "no_ads", price = Price(formatted = "$2.99"))
    )

    /** Entitlements that count as paid. Empty outside tests; tests add e.g. "no_ads". */
    @VisibleForTesting
    val paidEntitlements: MutableSet<String> = ConcurrentHashMap.newKeySet()
}
