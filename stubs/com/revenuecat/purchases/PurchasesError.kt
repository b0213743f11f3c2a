// Stand-in for RevenueCat's PurchasesError and PurchasesErrorCode: why a billing call failed.
package com.revenuecat.purchases

enum class PurchasesErrorCode {
    PaymentNotCompletedError
}

class PurchasesError(val code: PurchasesErrorCode)
