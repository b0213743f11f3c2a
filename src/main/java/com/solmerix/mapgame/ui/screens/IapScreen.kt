/*
 * Shows a purchase screen for removing ads. On first composition it asks RevenueCat for the
 * current offering and keeps its first package, whose formatted price fills the headline. While
 * the SettingsManager still reports ads as shown, a button starts the RevenueCat purchase for that
 * package from the hosting activity. A success with an active "no_ads" entitlement turns ads off
 * and raises a success sheet, while a non-cancelled error raises a failure sheet. Both sheets
 * share one sheet state and reuse the restore sheets' layout with purchase wording.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.purchaseWith
import com.solmerix.mapgame.R
import com.solmerix.mapgame.ui.widgets.GameButton
import com.solmerix.mapgame.utils.findActivity
import com.solmerix.mapgame.viewmodel.SettingsManager

/**
 * Displays an In-App Purchase screen.
 *
 * This screen allows the user to see the "no ads" product, initiate a purchase,
 * and see the purchase status. It handles the purchase flow and updates the
 * ad settings upon successful purchase.
 *
 * @param settingsManagerRef The [SettingsManager] to handle ad settings.
 */
@Composable
fun IapScreen(
    settingsManagerRef: SettingsManager
) {
    // Stays null until offerings load, and for good if there is no current offering or it has no
    // packages. In that case the headline falls back to plain "No ads" and the buy button does
    // nothing when tapped.
    var noAdsProduct by remember { mutableStateOf<Package?>(null) }
    val context = LocalContext.current

    val sheetState = rememberModalBottomSheetState()
    var showSuccess by remember { mutableStateOf(false) }
    var showFailure by remember { mutableStateOf(false) }

    // With a Unit key the fetch runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        Purchases.sharedInstance.getOfferingsWith(
            onError = { _ ->
                // Errors are ignored; the price simply stays unknown.
            },
            onSuccess = { offerings ->
                offerings.current?.availablePackages?.let {
                    if (it.isNotEmpty()) {
                        // Only the first package is used, so with two packages, say a yearly and a
                        // lifetime one, the second is never offered.
                        noAdsProduct = it.first()
                    }
                }
            }
        )
    }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Column(
            modifier = Modifier.fillMaxWidth().weight(0.5f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                painter = painterResource(id = R.drawable.logo_no_ads),
                contentDescription = "Logo"
            )
        }
        Column(modifier = Modifier.fillMaxWidth().weight(0.5f), horizontalAlignment = Alignment.CenterHorizontally) {

            val formattedPrice = noAdsProduct?.product?.price?.formatted
            Text(if (formattedPrice != null) "No ads for $formattedPrice" else "No ads", style = MaterialTheme.typography.titleSmall)

            Spacer(modifier = Modifier.height(16.dp))

            Text("Pay once, unlock forever.")

            Spacer(modifier = Modifier.height(16.dp))
            Text("Experience MapGame without ads.")
            Spacer(modifier = Modifier.height(32.dp))

            if (settingsManagerRef.shouldShowAds) {
                // Keyed on context and the settings manager, so the lambda is rebuilt only when
                // one of them changes. It reads noAdsProduct through its state delegate when
                // clicked, so it still sees a package that loaded after the lambda was remembered.
                val onBuyClick: () -> Unit = remember(context, settingsManagerRef) {
                    {
                        noAdsProduct?.let { product ->
                            val activity = context.findActivity()
                            if (activity != null) {
                                val params = PurchaseParams.Builder(activity, product).build()
                                Purchases.sharedInstance.purchaseWith(
                                    params,
                                    onError = { _, userCancelled ->
                                        if (!userCancelled) {
                                            showFailure = true
                                        }
                                    },
                                    onSuccess = { _, customerInfo ->
                                        if (customerInfo.entitlements["no_ads"]?.isActive == true) {
                                            showSuccess = true
                                            // This is the flag the check above reads to choose
                                            // between the buy button and the "already own"
                                            // message.
                                            settingsManagerRef.shouldShowAds = false
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
                GameButton(
                    text = "REMOVE ADS",
                    onClick = onBuyClick
                )
            } else {
                Text("You already own this.", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineSmall)
            }
        }
    }
    // Both sheets are driven by separate flags but share one sheet state. Each remembered dismiss
    // lambda only clears its own flag.
    if (showSuccess) {
        val onDismiss = remember { { showSuccess = false } }
        PurchaseSuccessSheet(onDismissRequest = onDismiss, sheetState = sheetState)
    }

    if (showFailure) {
        val onDismiss = remember { { showFailure = false } }
        PurchaseFailureSheet(onDismissRequest = onDismiss, sheetState = sheetState)
    }
}

/** Laid out as the restore sheets of the settings screen. */
@Composable
fun PurchaseSuccessSheet(onDismissRequest: () -> Unit, sheetState: SheetState) {
    // Passes the caller's dismiss callback and sheet state straight through, changing only the two
    // lines of text.
    RestorePurchaseSuccessSheet(
        onDismissRequest, sheetState,
        firstLine = "Your purchase went through.",
        secondLine = "MapGame shows you no more ads."
    )
}

/**
 * Mirrors the success sheet but also supplies its own title to the restore failure layout.
 */
@Composable
fun PurchaseFailureSheet(onDismissRequest: () -> Unit, sheetState: SheetState) {
    RestorePurchaseFailureSheet(
        onDismissRequest, sheetState,
        title = "\ud83d\udc4e Purchase failed.",
        firstLine = "Your purchase did not go through.",
        secondLine = "Nothing has changed."
    )
}
