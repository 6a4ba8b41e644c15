/*
 * Tests ServerCoinWalletRepository.readBalance, first against the server that GameServerStub
 * starts and then against a wallet HttpServer scripted inside the test. The AuthRepository object
 * supplies the signed-in account and its ID token. The repository gets a session token from
 * /auth-session and sends it as X-Login-Session to /wallet/balance, where the handler answers 401
 * or a balance as the test's variables say. The second test points renbebex.server at that local
 * server and restores the previous value in finally.
 */
package com.renbebex.data

import com.renbebex.testing.GameServerStub
import com.renbebex.testing.TestAccount
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric although no Android class is called: a plain test that loads android.os.Build outside
// the sandbox (kotlinx.coroutines does) breaks the Robolectric tests that run after it in this JVM.
@RunWith(RobolectricTestRunner::class)
class ServerCoinWalletRepositoryTest {
    @get:Rule
    val server = GameServerStub

    private val account = TestAccount("Chủ ví")
    private val signedIn = AuthenticatedAccount(account.id, account.displayName)

    /** The signed-in account's side of sign-in, as the wallet reads it: its Firebase ID token. */
    private val auth = object : AuthRepository {
        override val state = IntegrationState.Available("")
        override fun currentAccount() = signedIn
        override suspend fun signInWithGoogle() = AccountResult.Success(signedIn)
        // The token is given only for the test account's id; any other id gets null.
        override suspend fun firebaseIdToken(accountId: String) = account.idToken.takeIf { accountId == account.id }
        override fun firebaseDiagnostics(): FirebaseUserDiagnostics? = null
        override suspend fun refreshConfiguration() = state
        override suspend fun signOut() = Unit
    }

    @Test
    fun aNewAccountReadsItsThousandCoins() {
        // A TestAccount is fresh, so its wallet still holds the opening 1,000 coins.
        assertEquals(1_000L, runBlocking { ServerCoinWalletRepository(auth).readBalance(signedIn) })
    }

    @Test
    fun anExpiredSessionIsRenewedOnceAndAWalletOfAnotherUserIsRefused() {
        // A wallet server that issues session-1, session-2, ... and answers the balance as scripted.
        val issued = AtomicInteger()
        // The handlers run on HttpServer threads while the test thread reads the list, so it is a
        // concurrent list.
        val balanceSessions = CopyOnWriteArrayList<String>()
        // Kept as vars that the handlers capture, so the test can rescript expiry and the wallet's
        // owner between calls.
        var expired: (String) -> Boolean = { it == "session-1" }
        var owner = account.id
        // Port 0 lets the system pick a free port, read back below through wallet.address.port.
        val wallet = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        wallet.createContext("/auth-session") { exchange ->
            exchange.reply(200, """{"success":true,"sessionToken":"session-${issued.incrementAndGet()}"}""")
        }
        wallet.createContext("/wallet/balance") { exchange ->
            val session = exchange.requestHeaders.getFirst("X-Login-Session")
            balanceSessions += session
            if (expired(session)) {
                exchange.reply(401, """{"error":"Phiên ví đã hết hạn."}""")
            } else {
                exchange.reply(200, """{"userId":"$owner","balance":250}""")
            }
        }
        wallet.start()
        // Saved so the finally block can put back the address GameServerStub set for the other
        // tests.
        val gameServer = System.getProperty(GameServerStub.PROPERTY)
        System.setProperty(GameServerStub.PROPERTY, "http://127.0.0.1:${wallet.address.port}")
        try {
            val repository = ServerCoinWalletRepository(auth)
            assertEquals(250L, runBlocking { repository.readBalance(signedIn) })
            // Trace: session-1 is refused with 401, the repository fetches session-2, that call
            // returns 250, and so two balance requests arrive.
            assertEquals(listOf("session-1", "session-2"), balanceSessions)

            // Only one renewal: when the new session is refused too, the server's error is the message.
            expired = { true }
            val refused = assertThrows(IllegalStateException::class.java) { runBlocking { repository.readBalance(signedIn) } }
            assertEquals("Phiên ví đã hết hạn.", refused.message)
            // Trace: the repository reuses session-2 first, which is refused, then renews once to
            // session-3; when that is refused too, it stops and throws the server's error text.
            assertEquals(listOf("session-1", "session-2", "session-2", "session-3"), balanceSessions)

            expired = { false }
            // The balance now names another userId, so the repository refuses it even though the
            // status is 200.
            owner = "another-user"
            val foreign = assertThrows(IllegalStateException::class.java) { runBlocking { repository.readBalance(signedIn) } }
            assertEquals("Máy chủ trả về ví không khớp với tài khoản đang đăng nhập.", foreign.message)
        } finally {
            System.setProperty(GameServerStub.PROPERTY, gameServer)
            wallet.stop(0)
        }
    }

    /**
     * The length sent is that of the UTF-8 bytes, not of the characters, which matters for the
     * Vietnamese error body.
     */
    private fun HttpExchange.reply(status: Int, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}
