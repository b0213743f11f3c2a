package com.solmerix.mapgame

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.revenuecat.purchases.StandInStore
import com.solmerix.mapgame.data.UserProfile
import com.solmerix.mapgame.functions.NicknameFunction
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.Date

/**
 * Starts the stand-ins the app talks to, as a new player's: no Firestore data, nothing paid; and
 * points the app's functionsURL setting at them.
 */
fun startStandIns() {
    FirebaseFirestore.getInstance().clearStandInData()
    StandInStore.paidEntitlements.clear()
    System.setProperty("mapgame.functionsURL", NicknameFunction.start())
}

/** Waits until the app has loaded its data and shows the menu. */
fun ComposeTestRule.waitForMenu() {
    waitUntil(30_000) { onAllNodes(hasText("PLAY")).fetchSemanticsNodes().isNotEmpty() }
}

/** The Robolectric host's network as a connected device's: the active network reaches the internet. */
fun online(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val internet = ShadowNetworkCapabilities.newInstance()
    shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
}

/** Scores in a Firestore stand-in score collection, as the app uploads them: userId to score. */
fun seed(path: String, vararg scores: Pair<String, Int>) = scores.forEach { (userId, score) ->
    FirebaseFirestore.getInstance().collection(path).document(userId)
        .set(mapOf("userId" to userId, "nickname" to userId, "score" to score, "timestamp" to Date()))
}

/** The player's profile, saved where the app keeps it. */
fun saveProfile(context: Context, profile: UserProfile) {
    context.getSharedPreferences("com.solmerix.mapgame.user", Context.MODE_PRIVATE).edit()
        .putString("userProfile", Gson().toJson(profile)).commit()
}

/** The activity's window as drawn now (Robolectric draws only when asked). */
fun ActivityScenario<MainActivity>.picture(): Bitmap {
    lateinit var picture: Bitmap
    onActivity { activity ->
        val view = activity.window.decorView
        picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
    }
    return picture
}
