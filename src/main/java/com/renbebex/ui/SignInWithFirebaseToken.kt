/*
 * Fetches a Firebase ID token for the signed-in account and passes it to the socket repository for
 * room requests.
 */
package com.renbebex.ui

import androidx.compose.runtime.MutableState
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.SocketGameRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun signInWithFirebaseToken(
    authRepository: FirebaseGoogleAuthRepository,
    accountState: MutableState<AuthenticatedAccount?>,
    repository: SocketGameRepository
) {
    // Both checks throw IllegalStateException through error, with a user-facing message. When
    // either fails, nothing is sent to the repository, so callers must catch the exception.
    val account = accountState.value ?: error("Phiên đăng nhập không còn hợp lệ.")
    val firebaseToken = authRepository.firebaseIdToken(account.subject)
        ?: error("Phiên Firebase đã hết hạn. Hãy đăng nhập lại.")
    withContext(Dispatchers.IO) {
        repository.updateRoomAuthToken(firebaseToken)
    }
}
