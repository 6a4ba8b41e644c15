package com.renbebex.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.SocketGameRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the stranger-messages setting to the server and stores the result locally.
 * On failure the setting is rolled back to [previous] and an error message is shown; a cancelled
 * call, as when the screen is left, is no failure and propagates.
 */
internal class PrivacyUpdateAction(
    private val authRepository: FirebaseGoogleAuthRepository,
    private val accountState: MutableState<AuthenticatedAccount?>,
    private val repository: SocketGameRepository,
    private val enabled: Boolean,
    private val appPreferences: SharedPreferences,
    private val acceptStrangerMessagesState: MutableState<Boolean>,
    private val previous: Boolean,
    private val messagePrivacyErrorState: MutableState<String?>,
    private val messagePrivacyUpdatingState: MutableState<Boolean>,
) {
    /**
     * Runs on the caller's coroutine. Only the server call switches to the IO dispatcher; the
     * state and preference writes happen back on the caller's context.
     */
    suspend operator fun invoke() {
        // A missing account, a missing Firebase token and a thrown server error all end up in
        // onFailure.
        val result = runCatching {
            val account = accountState.value
                ?: error("Phiên đăng nhập không còn hợp lệ.")
            val idToken = authRepository.firebaseIdToken(account.subject)
                ?: error("Phiên Firebase đã hết hạn. Hãy đăng nhập lại.")
            withContext(Dispatchers.IO) {
                repository.updatePrivateMessagePrivacy(idToken, enabled)
            }
        }
        // The stored value comes from the server's reply rather than from [enabled], so the server
        // decides the final setting.
        result
            .onSuccess { value ->
                acceptStrangerMessagesState.value = value
                appPreferences
                    .edit()
                    .putBoolean("accept_stranger_messages", value)
                    .apply()
            }
            .onFailure { error ->
                // The server may have applied the change, so a cancellation rolls nothing back.
                if (error is CancellationException) {
                    messagePrivacyUpdatingState.value = false
                    throw error
                }
                acceptStrangerMessagesState.value = previous
                // The preference is also rewritten to [previous], so the stored value matches the
                // rolled-back state.
                appPreferences
                    .edit()
                    .putBoolean("accept_stranger_messages", previous)
                    .apply()
                // Uses a fixed fallback text when the exception carries no message.
                messagePrivacyErrorState.value = error.message ?: "Không lưu được cài đặt tin nhắn."
            }
        // Cleared after either branch, so the updating indicator ends on both success and failure.
        messagePrivacyUpdatingState.value = false
    }
}
