// Stand-in for RevenueCat's Purchases (com.revenuecat.purchases:purchases), which is not served
// here: configured once with Purchases.configure, then reached through Purchases.sharedInstance. It
// answers from StandInStore: the current offering holds one package per product, and customer info
// shows only the entitlements StandInStore counts as paid (none outside tests).
package com.revenuecat.purchases

import com.revenuecat.purchases.models.StoreTransaction
import java.util.UUID

class Purchases private constructor(val appUserID: String) {

    internal fun customerInfo(): CustomerInfo {
        val paid = StandInStore.paidEntitlements.toSet()
        return CustomerInfo(appUserID, EntitlementInfos(paid.associateWith { EntitlementInfo(it, isActive = true) }))
    }

    internal fun offerings(): Offerings {
        val current = Offering("default", StandInStore.products.map { Package(it.id, it) })
        return Offerings(current, mapOf(current.identifier to current))
    }

    /** Succeeds only when the package's entitlement is paid; otherwise no payment goes through. */
    internal fun purchase(params: PurchaseParams, onError: (PurchasesError, Boolean) -> Unit, onSuccess: (StoreTransaction?, CustomerInfo) -> Unit) {
        val product = params.packageToPurchase.product
        if (product.id in StandInStore.paidEntitlements) {
            onSuccess(StoreTransaction("GPA.standin-${UUID.randomUUID()}", listOf(product.id), System.currentTimeMillis()), customerInfo())
        } else {
            onError(PurchasesError(PurchasesErrorCode.PaymentNotCompletedError, "No payment went through for ${product.id}."), false)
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
            Purchases("\$RCAnonymousID:${UUID.randomUUID().toString().replace("-", "")}").also { instance = it }
    }
}
