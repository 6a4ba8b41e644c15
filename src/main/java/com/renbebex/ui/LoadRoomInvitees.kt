/*
 * Lists online players who could be invited to a room. It first requires a signed-in account and a
 * Firebase ID token, and then runs the repository lookup on the IO dispatcher.
 */
package com.renbebex.ui

import androidx.compose.runtime.MutableState
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.OnlineRoomInvitee
import com.renbebex.data.SocketGameRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadRoomInvitees(
    accountState: MutableState<AuthenticatedAccount?>,
    authRepository: FirebaseGoogleAuthRepository,
    repository: SocketGameRepository,
    roomId: String
): List<OnlineRoomInvitee> {
    // If the account or the token is missing, error() throws IllegalStateException and the lookup
    // never runs.
    val account = accountState.value
        ?: error("Phiên đăng nhập không còn hợp lệ.")
    // A session without a Firebase token is refused; presence:list itself answers for the account
    // this socket registered.
    authRepository.firebaseIdToken(account.subject)
        ?: error("Phiên đăng nhập Firebase đã hết hạn.")
    // The token is only checked, not passed on; onlineInvitees() takes no arguments.
    return withContext(Dispatchers.IO) {
        repository.onlineInvitees()
    }
}
