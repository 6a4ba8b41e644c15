/*
 * Sends a chat message, clearing the draft only on success and recording a failure's message as
 * the error text.
 */
package com.renbebex.ui

import androidx.compose.runtime.MutableState

internal suspend fun sendLobbyChat(
    onSendChat: suspend (String) -> Unit,
    message: String,
    chatDraft: MutableState<String>,
    chatSendError: MutableState<String>,
    chatSending: MutableState<Boolean>
) {
    try {
        onSendChat(message)
        chatDraft.value = ""
    } catch (error: Exception) {
        chatSendError.value = error.message ?: "Không gửi được tin nhắn. Hãy thử lại."
    } finally {
        // Runs on success and failure alike, so the sending flag never stays true.
        chatSending.value = false
    }
}
