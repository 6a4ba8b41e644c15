/*
 * Loads a direct-message history page for the signed-in account: it reads the current account,
 * gets that account's Firebase ID token, and then runs the repository call on the IO dispatcher.
 */
package com.renbebex.ui

import androidx.compose.runtime.MutableState
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.DirectMessageHistoryPage
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.SocketGameRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadDirectHistory(
    accountState: MutableState<AuthenticatedAccount?>,
    authRepository: FirebaseGoogleAuthRepository,
    repository: SocketGameRepository,
    target: String,
    beforeSequence: Long?
): DirectMessageHistoryPage {
    // If no account is signed in, error() throws IllegalStateException before any token is
    // requested.
    val account = accountState.value
        ?: error("Phiên đăng nhập không còn hợp lệ.")
    val token = authRepository.firebaseIdToken(account.subject)
        ?: error("Phiên đăng nhập Firebase đã hết hạn.")
    // withContext suspends the caller while the repository call runs on the IO pool.
    return withContext(Dispatchers.IO) {
        loadDirectConversationPage(repository, target, token, beforeSequence)
    }
}
