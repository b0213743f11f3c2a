/*
 * Checks LeaderboardViewModel's nickname handling: submitNickname's format and word checks with
 * their messages, the 24-hour wait read from SharedPreferences, and the NicknameChangeError that
 * each failure of updateNickname yields. answering starts a local HttpServer on a loopback port
 * that sends the chosen status and body. withFunctionsAt points the mapgame.functionsURL system
 * property at that server while the block runs and restores the previous value afterwards. Each
 * check builds its own view model with viewModel(), so the lbState read comes from that instance.
 */
package com.solmerix.mapgame

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.solmerix.mapgame.viewmodel.HapticsManager
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel
import com.solmerix.mapgame.viewmodel.NetworkManager
import com.solmerix.mapgame.viewmodel.NicknameChangeError
import com.solmerix.mapgame.viewmodel.OfflineRankedGamesManager
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Nickname rules: format, profanity, the 24-hour limit, and the errors of a change. */
@RunWith(RobolectricTestRunner::class)
class NicknameRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val firestore = FirebaseFirestore.getInstance()

    @Before
    fun setUp() {
        startStandIns()
    }

    private fun viewModel() =
        LeaderboardViewModel(context, firestore, NetworkManager(context), OfflineRankedGamesManager(context), HapticsManager(context))

    @Test
    fun nicknamesFollowTheFormatAndProfanityRules() {
        val vm = viewModel()
        // These are the exact messages submitNickname leaves in lbState.errorMessage; an accepted
        // name leaves it empty.
        val format = "Nickname must be 4-20 characters long and contain only letters, numbers, spaces, _, or -."
        val rude = "Nickname contains inappropriate language. Please choose another."
        // Names that are too short, too long, have a non-ASCII letter or punctuation fail the
        // format check. Whole rude words fail, while Dickens, which only contains one, passes.
        for ((name, message) in listOf(
            "abc" to format, "a".repeat(21) to format, "Zoë Maps" to format, "map!" to format,
            "Big Shit" to rude, "dick tracy" to rude,
            "abcd" to "", "a".repeat(20) to "", "Map Maker_2-x" to "", "Dickens" to "",
        )) {
            // submitNickname returns true exactly when no message is expected. The name is used as
            // the assertion message, so a failure shows which row failed.
            assertEquals(name, message.isEmpty(), vm.submitNickname(name))
            assertEquals(name, message, vm.lbState.value.errorMessage)
        }
        // The last accepted name becomes the current nickname.
        assertEquals("Dickens", vm.currentUser.value.nickname)
    }

    @Test
    fun aNewChangeWaitsTwentyFourHoursAfterTheLast() {
        // The time of the last change is kept in this preferences file, so each row writes it
        // before building a new view model to read it.
        val prefs = context.getSharedPreferences("com.solmerix.mapgame.user", Context.MODE_PRIVATE)
        val hour = 3_600_000L
        assertEquals(true to 0, viewModel().lbState.value.let { it.canChangeNickname to it.hoursRemaining })
        // 1 ms ago leaves 24 hours, rounded up. 5.5 hours ago leaves 18.5, shown as 19. A full 24
        // hours ago allows a change.
        for ((ago, expected) in listOf(1L to (false to 24), 5 * hour + hour / 2 to (false to 19), 24 * hour to (true to 0))) {
            prefs.edit().putLong("lastNicknameChangeTimestamp", System.currentTimeMillis() - ago).commit()
            assertEquals("$ago ms ago", expected, viewModel().lbState.value.let { it.canChangeNickname to it.hoursRemaining })
        }
    }

    @Test
    fun eachNicknameErrorReachesTheCallerAsItself() = runBlocking {
        val vm = viewModel()
        val users = firestore.collection("users")
        users.document("me").set(mapOf("nickname" to "Old Name"))
        users.document("other").set(mapOf("nickname" to "Taken Name"))
        // Returns the failure carried by updateNickname's Result, or null on success.
        suspend fun errorOf(userId: String, name: String) = vm.updateNickname(userId, name).exceptionOrNull()

        assertEquals(NicknameChangeError.InvalidFormat, errorOf("me", "no"))
        assertEquals(NicknameChangeError.InvalidFormat, errorOf("me", "Holy Shit"))
        assertEquals(NicknameChangeError.NoUserId, errorOf("", "Good Name"))
        assertEquals(NicknameChangeError.UserNotFound, errorOf("ghost", "Good Name"))
        assertEquals(NicknameChangeError.NicknameTaken, errorOf("me", "Taken Name"))
        // A 429 reply becomes RateLimited(24) and also blocks further changes for 24 hours in
        // lbState.
        assertEquals(NicknameChangeError.RateLimited(24), answering(429, """{"success":false}""") { errorOf("me", "Good Name") })
        assertEquals(false to 24, vm.lbState.value.let { it.canChangeNickname to it.hoursRemaining })
        assertEquals(NicknameChangeError.ServerError, answering(500, """{"success":false}""") { errorOf("me", "Good Name") })
        // A 200 reply whose body says success is false counts as a server error too.
        assertEquals(NicknameChangeError.ServerError, answering(200, """{"success":false}""") { errorOf("me", "Good Name") })
        // The port is bound and released at once, so nothing listens there and the call cannot
        // connect.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals(NicknameChangeError.NetworkError, withFunctionsAt("http://${InetAddress.getLoopbackAddress().hostAddress}:$closedPort") { errorOf("me", "Good Name") })
        // None of the failures changed the stored nickname, and the in-progress flag is cleared
        // afterwards.
        assertEquals("Old Name", users.document("me").get().result.getString("nickname"))
        assertEquals(false, vm.lbState.value.isChangingNickname)

        // Runs with mapgame.functionsURL back at the value it had before the overrides.
        assertEquals(true, vm.updateNickname("me", "Good Name").getOrThrow().success)
        assertEquals("Good Name", users.document("me").get().result.getString("nickname"))
        assertEquals("Good Name", vm.currentUser.value.nickname)
    }

    /** Runs block with the nickname function answering every call with status and body. */
    private suspend fun <T> answering(status: Int, body: String, block: suspend () -> T): T {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/changeNickname") { exchange ->
            exchange.requestBody.readBytes()
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            // Port 0 lets the system pick a free port, which is read back from server.address.
            return withFunctionsAt("http://${server.address.address.hostAddress}:${server.address.port}", block)
        } finally {
            // Stopped in finally so the port is released even when block throws.
            server.stop(0)
        }
    }

    private suspend fun <T> withFunctionsAt(url: String, block: suspend () -> T): T {
        // Keeps the current mapgame.functionsURL so it can be restored in finally, whether block
        // returns or throws.
        val standIn = System.getProperty("mapgame.functionsURL")
        System.setProperty("mapgame.functionsURL", url)
        try {
            return block()
        } finally {
            System.setProperty("mapgame.functionsURL", standIn)
        }
    }
}
