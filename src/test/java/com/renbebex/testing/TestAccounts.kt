package com.renbebex.testing

import android.os.Looper
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * A fresh account that no test has used yet, so tests never see each other's rooms, wallets or
 * messages; [idToken] is the unsigned Firebase ID token the stand-ins read.
 */
class TestAccount(val displayName: String) {
    val id = "test-${UUID.randomUUID()}"
    val email = "$id@renbebex.test"
    val idToken = unsignedJwt("user_id" to id, "sub" to id, "name" to displayName, "email" to email)
}

/** An unsigned JWT (alg "none"), as the Firebase stand-in issues them. */
fun unsignedJwt(vararg claims: Pair<String, String>): String {
    val encoder = Base64.getUrlEncoder().withoutPadding()
    return listOf("""{"alg":"none","typ":"JWT"}""", JSONObject(claims.toMap()).toString())
        .joinToString(".", postfix = ".") { encoder.encodeToString(it.toByteArray()) }
}

/** Polls [read] until it gives a value: pushes from the stand-in arrive on other threads. */
fun <T : Any> awaitValue(timeoutMillis: Long = 20_000, read: () -> T?): T {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        read()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for a value." }
        Thread.sleep(20)
    }
}

/**
 * Runs a suspending call on another thread while the Robolectric test thread (the main thread)
 * runs what is posted to the main looper, such as the listeners of Play services Tasks.
 */
fun <T> runWithMainLooper(timeoutMillis: Long = 20_000, block: suspend () -> T): T {
    val result = CompletableFuture.supplyAsync { runBlocking { block() } }
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!result.isDone) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for the call." }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return result.join()
}
