/*
 * Fetches the history page before oldestSequence for the peer's account, tracks loading and error
 * state, and stores only whether more pages remain.
 */
package com.renbebex.ui

import androidx.compose.runtime.MutableState
import com.renbebex.data.DirectMessageHistoryPage
import com.renbebex.data.OnlineRoomInvitee

internal suspend fun loadOlderMessages(
    historyLoading: MutableState<Boolean>,
    historyError: MutableState<String?>,
    onOpenConversation: suspend (String, Long?) -> DirectMessageHistoryPage,
    peer: OnlineRoomInvitee,
    oldestSequence: Long,
    historyHasMore: MutableState<Boolean>,
) {
    historyLoading.value = true
    // Clears the earlier error so a stale failure is not shown during the retry.
    historyError.value = null
    runCatching {
        onOpenConversation(peer.accountId, oldestSequence)
    }.onSuccess { page -> historyHasMore.value = page.hasMore }
        .onFailure { error -> historyError.value = error.message ?: "Không tải được tin nhắn cũ hơn." }
    // Cleared after either outcome.
    historyLoading.value = false
}
