/*
 * Reads the signed-in account's coin balance from a wallet server over HTTP, sending the Firebase
 * ID token on every call and also a session token on balance requests. readBalance reuses the
 * cached session only when it belongs to the same account, otherwise asks createSession to issue
 * one, and retries once on a 401 with a fresh session. All network work runs on Dispatchers.IO
 * through the shared request helper, and apiError turns failing responses into messages.
 */
package com.renbebex.data

import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ServerCoinWalletRepository(
    private val authRepository: AuthRepository
) : CoinWalletRepository {
    override val state = IntegrationState.Available("Số dư được đọc trực tiếp từ ví Xu Thưởng.")

    /**
     * Holds the account subject and its session token; createSession overwrites it and a 401
     * clears it.
     */
    @Volatile
    private var cachedSession: Pair<String, String>? = null

    /**
     * Wraps the current Firebase ID token; a null token throws instead of sending an empty header.
     */
    override suspend fun authorizationForServer(account: AuthenticatedAccount): CoinWalletAuthorization =
        withContext(Dispatchers.IO) {
            CoinWalletAuthorization(
                authRepository.firebaseIdToken(account.subject)
                    ?: throw IllegalStateException(
                        "Phiên đăng nhập Firebase không còn hợp lệ. Hãy đăng nhập lại."
                    )
            )
        }

    override suspend fun readBalance(account: AuthenticatedAccount): Long = withContext(Dispatchers.IO) {
        val idToken = authRepository.firebaseIdToken(account.subject)
            ?: throw IllegalStateException("Phiên đăng nhập Firebase không còn hợp lệ. Hãy đăng nhập lại.")
        // Reuse requires a matching subject, so switching accounts always triggers a new session.
        val session = cachedSession?.takeIf { it.first == account.subject }?.second
            ?: createSession(account.subject, idToken)
        var (status, body) = requestBalance(idToken, session)
        // An expired session is recreated once before giving up.
        if (status == 401) {
            cachedSession = null
            val refreshedSession = createSession(account.subject, idToken)
            val retry = requestBalance(idToken, refreshedSession)
            status = retry.first
            body = retry.second
        }
        if (status !in 200..299) throw IllegalStateException(apiError(body, status))
        val payload = JSONObject(body)
        // Rejects a wallet that belongs to any user other than the requesting subject.
        if (payload.optString("userId") != account.subject) {
            throw IllegalStateException("Máy chủ trả về ví không khớp với tài khoản đang đăng nhập.")
        }
        val balance = payload.opt("balance")
            ?: throw IllegalStateException("Máy chủ chưa trả về số dư Coin.")
        // Parsing through BigDecimal accepts "12" or "12.0" as 12, while "12.5", values beyond
        // Long range, or -3 become null and throw.
        return@withContext runCatching { BigDecimal(balance.toString()).longValueExact() }
            .getOrNull()
            ?.takeIf { it >= 0 }
            ?: throw IllegalStateException("Số dư Coin từ máy chủ không hợp lệ.")
    }

    private fun createSession(accountId: String, idToken: String): String {
        val (status, body) = request("/auth-session", "POST", idToken, null)
        if (status !in 200..299) throw IllegalStateException(apiError(body, status))
        val payload = JSONObject(body)
        // A missing success field counts as success; only an explicit false fails.
        if (!payload.optBoolean("success", true)) {
            throw IllegalStateException(payload.optString("error", "Không thể tạo phiên ví Hải Âu."))
        }
        val session = payload.optString("sessionToken").takeIf(String::isNotBlank)
            ?: throw IllegalStateException("Máy chủ không cấp phiên truy cập ví.")
        cachedSession = accountId to session
        return session
    }

    private fun requestBalance(idToken: String, session: String): Pair<Int, String> =
        request("/wallet/balance", "GET", idToken, session)

    private fun request(
        path: String,
        method: String,
        idToken: String,
        session: String?
    ): Pair<Int, String> {
        // Both timeouts are 10 seconds; connection failures surface as an IOException when
        // responseCode is read.
        val connection = URL(serverAddress("https://api.hai-au.example") + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $idToken")
        connection.setRequestProperty("X-Client-Type", "android")
        session?.let { connection.setRequestProperty("X-Login-Session", it) }
        try {
            val status = connection.responseCode
            // Non-2xx bodies come from errorStream, which may be null, leaving an empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return status to body
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Falls back to a generic message with the HTTP status when the body isn't JSON or has no
     * non-blank error.
     */
    private fun apiError(body: String, status: Int): String =
        runCatching { JSONObject(body).optString("error") }.getOrNull()
            ?.takeIf(String::isNotBlank)
            ?: "Không thể tải ví Xu Thưởng (HTTP $status). Vui lòng thử lại."
}
