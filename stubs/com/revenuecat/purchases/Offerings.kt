// Stand-in for RevenueCat's Offerings and Offering: the packages on sale (current.availablePackages).
package com.revenuecat.purchases

class Offerings internal constructor(val current: Offering?)

class Offering internal constructor(val availablePackages: List<Package>)
