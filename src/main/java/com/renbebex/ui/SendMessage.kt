/*
 * Sends the content to the target through onSend with the current client message id, then on
 * success resets the composer, and on failure records the error text.
 */
package com.renbebex.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import java.util.UUID

internal suspend fun sendMessage(
    onSend: suspend (String, String, String) -> Unit,
    target: String,
    content: String,
    clientMessageId: MutableState<String>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    draft: MutableState<String>,
    sendError: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    runCatching {
        onSend(target, content, clientMessageId.value)
    }.onSuccess {
        draft.value = ""
        // A fresh id for the next message; on failure the old id is kept, so a resend reuses it.
        clientMessageId.value = UUID.randomUUID().toString()
        focusManager.clearFocus(force = true)
        keyboard?.hide()
    }
        .onFailure { error -> sendError.value = error.message ?: "Gửi tin nhắn thất bại." }
    sending.value = false
}
