/*
 * Sends a room chat message for the signed-in account: it reads the account, fetches that
 * account's Firebase ID token, then runs SendRoomChat on the IO dispatcher. A missing account or
 * token ends the call with an IllegalStateException carrying a user-facing text, so callers must
 * catch it.
 */
package com.renbebex.ui

import androidx.compose.runtime.MutableState
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.GameRoom
import com.renbebex.data.SocketGameRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SendRoomMessage(
  private val authRepository: FirebaseGoogleAuthRepository,
  private val accountState: MutableState<AuthenticatedAccount?>,
  private val repository: SocketGameRepository,
  private val current: GameRoom,
) {
  suspend operator fun invoke(message: String) {
    val account = accountState.value ?: error("Bạn cần đăng nhập để gửi tin nhắn.")
    // The token is looked up by account.subject, and a null result stops the call before anything
    // is sent.
    val token = authRepository.firebaseIdToken(account.subject) ?: error("Không xác thực được phiên Firebase. Hãy đăng nhập lại.")
    withContext(Dispatchers.IO) {
      SendRoomChat(repository, current, message, token)()
    }
  }
}
