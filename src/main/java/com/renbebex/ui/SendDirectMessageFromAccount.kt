/*
 * Sends a direct message as the signed-in account: it reads the current account, gets that
 * account's Firebase ID token, and then runs the send on the IO dispatcher.
 */
package com.renbebex.ui

import androidx.compose.runtime.MutableState
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.SocketGameRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendDirectMessageFromAccount(
    accountState: MutableState<AuthenticatedAccount?>,
    authRepository: FirebaseGoogleAuthRepository,
    repository: SocketGameRepository,
    target: String,
    text: String,
    clientMessageId: String
) {
    // Both failure paths throw IllegalStateException via error() before anything is sent.
    val account = accountState.value
        ?: error("Phiên đăng nhập không còn hợp lệ. Hãy đăng nhập lại.")
    val token = authRepository.firebaseIdToken(account.subject)
        ?: error("Không lấy được phiên Firebase. Hãy đăng nhập lại rồi thử gửi.")
    // clientMessageId travels unchanged with the target, text and token to the send call.
    withContext(Dispatchers.IO) {
        sendDirectMessageNow(repository, target, text, token, clientMessageId)
    }
}
