// Stand-in for the game server's "changeNickname" function (the Cloud Function behind functionsURL):
// a small HTTP handler on this machine's loopback address that renames a user in the Firestore
// stand-in's "users" documents. POST {"userId": .., "newNickname": ..} to <start()>/changeNickname:
// 400 malformed body or bad nickname, 404 unknown user, 409 nickname held by another user, else
// users/{userId}.nickname is set and the answer is 200 {"success":true}.
package com.solmerix.mapgame.functions

import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object NicknameFunction {
    private val nicknamePattern = Regex("^[a-zA-Z0-9_ -]{4,20}$")
    private var server: HttpServer? = null

    /** Starts the handler on a free loopback port (once) and returns its base URL. */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also {
            it.createContext("/changeNickname") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            it.start()
            server = it
        }
        return "http://${running.address.address.hostAddress}:${running.address.port}"
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return answer(exchange, 405, "Only POST is accepted")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val json = try {
            Json.parseToJsonElement(body) as? JsonObject
        } catch (e: Exception) {
            null
        }
        val userId = (json?.get("userId") as? JsonPrimitive)?.takeIf { it.isString }?.content
        val newNickname = (json?.get("newNickname") as? JsonPrimitive)?.takeIf { it.isString }?.content
        if (userId.isNullOrEmpty() || newNickname == null) return answer(exchange, 400, "Malformed request")
        if (!nicknamePattern.matches(newNickname)) return answer(exchange, 400, "Invalid nickname format")

        // One rename at a time, so two users cannot take the same nickname together.
        val status = synchronized(this) {
            val users = FirebaseFirestore.getInstance().collection("users")
            when {
                !users.document(userId).get().result.exists() -> 404
                users.get().result.documents.any { it.id != userId && it.getString("nickname") == newNickname } -> 409
                else -> {
                    users.document(userId).update(mapOf("nickname" to newNickname)).result
                    200
                }
            }
        }
        when (status) {
            404 -> answer(exchange, 404, "User not found")
            409 -> answer(exchange, 409, "Nickname taken")
            else -> send(exchange, 200, """{"success":true}""")
        }
    }

    private fun answer(exchange: HttpExchange, code: Int, error: String) =
        send(exchange, code, """{"success":false,"error":"$error"}""")

    private fun send(exchange: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
