// Stand-in for RevenueCat's CustomerInfo, EntitlementInfos and EntitlementInfo: which entitlements
// the user holds (entitlements["no_ads"], entitlements.active).
package com.revenuecat.purchases

class CustomerInfo internal constructor(val entitlements: EntitlementInfos)

class EntitlementInfos internal constructor(val all: Map<String, EntitlementInfo>) {
    val active: Map<String, EntitlementInfo> get() = all.filterValues { it.isActive }

    operator fun get(s: String): EntitlementInfo? = all[s]
}

class EntitlementInfo internal constructor(val isActive: Boolean)
