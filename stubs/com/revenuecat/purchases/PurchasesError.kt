// Stand-in for RevenueCat's PurchasesError and PurchasesErrorCode: why a billing call failed.
package com.revenuecat.purchases

enum class PurchasesErrorCode(val description: String) {
    PaymentNotCompletedError("The payment did not go through.")
}

class PurchasesError(val code: PurchasesErrorCode, val underlyingErrorMessage: String? = null) {
    val message: String get() = code.description

    override fun toString(): String = "PurchasesError(code=$code, underlyingErrorMessage=$underlyingErrorMessage)"
}
