// Stand-in for RevenueCat's Purchases (com.revenuecat.purchases:purchases), which is not served
// here: configured once with Purchases.configure, then reached through Purchases.sharedInstance. It
// answers from StandInStore: the current offering holds one package per product, and customer info
// shows only the entitlements StandInStore counts as paid (none outside tests).
package com.revenuecat.purchases

import com.revenuecat.purchases.models.StoreTransaction

class Purchases private constructor() {

    internal fun customerInfo(): CustomerInfo {
        val paid = StandInStore.paidEntitlements.toSet()
        return CustomerInfo(EntitlementInfos(paid.associateWith { EntitlementInfo(isActive = true) }))
    }

    internal fun offerings(): Offerings {
        return Offerings(Offering(StandInStore.products.map { Package(it) }))
    }

    /** Succeeds only when the package's entitlement is paid; otherwise no payment goes through. */
    internal fun purchase(params: PurchaseParams, onError: (PurchasesError, Boolean) -> Unit, onSuccess: (StoreTransaction?, CustomerInfo) -> Unit) {
        val product = params.packageToPurchase.product
        if (product.id in StandInStore.paidEntitlements) {
            onSuccess(StoreTransaction(), customerInfo())
        } else {
            onError(PurchasesError(PurchasesErrorCode.PaymentNotCompletedError), false)
        }
    }

    companion object {
        @Volatile
        private var instance: Purchases? = null

        val sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException("Purchases.configure must be called before Purchases.sharedInstance.")

        @JvmStatic
        @Synchronized
        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases().also { instance = it }
    }
}
