// Stand-in for RevenueCat's StoreTransaction: the record of a completed purchase.
package com.revenuecat.purchases.models

class StoreTransaction
