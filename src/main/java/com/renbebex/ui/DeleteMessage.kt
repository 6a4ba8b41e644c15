/*
 * Deletes a direct message by id through the given callback, then clears the pending selection on
 * success or records the error text on failure.
 */
package com.renbebex.ui

import androidx.compose.runtime.MutableState
import com.renbebex.data.DirectMessage

internal suspend fun deleteMessage(
    onDeleteMessage: suspend (String) -> Unit,
    message: DirectMessage,
    messageToDelete: MutableState<DirectMessage?>,
    deleteError: MutableState<String?>,
    deleteInProgress: MutableState<Boolean>,
) {
    runCatching { onDeleteMessage(message.id) }
        .onSuccess { messageToDelete.value = null }
        .onFailure { error -> deleteError.value = error.message ?: "Không xóa được tin nhắn." }
    // Reset after either outcome, so the in-progress flag never stays set.
    deleteInProgress.value = false
}
