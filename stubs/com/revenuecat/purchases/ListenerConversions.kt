// Stand-in for RevenueCat's lambda forms getCustomerInfoWith, getOfferingsWith, purchaseWith and
// restorePurchasesWith: each answers at once from the Purchases stand-in.
package com.revenuecat.purchases

import com.revenuecat.purchases.models.StoreTransaction

private val ignoreError: (PurchasesError) -> Unit = {}
private val ignorePurchaseError: (PurchasesError, Boolean) -> Unit = { _, _ -> }

fun Purchases.getCustomerInfoWith(onError: (PurchasesError) -> Unit = ignoreError, onSuccess: (CustomerInfo) -> Unit) {
    onSuccess(customerInfo())
}

fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit = ignoreError, onSuccess: (Offerings) -> Unit) {
    onSuccess(offerings())
}

fun Purchases.purchaseWith(
    purchaseParams: PurchaseParams,
    onError: (PurchasesError, Boolean) -> Unit = ignorePurchaseError,
    onSuccess: (StoreTransaction?, CustomerInfo) -> Unit
) {
    purchase(purchaseParams, onError, onSuccess)
}

/** Restoring finds only the paid entitlements (none outside tests). */
fun Purchases.restorePurchasesWith(onError: (PurchasesError) -> Unit = ignoreError, onSuccess: (CustomerInfo) -> Unit) {
    onSuccess(customerInfo())
}
