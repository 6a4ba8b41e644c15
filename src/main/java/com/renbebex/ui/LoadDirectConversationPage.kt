package com.renbebex.ui

import com.renbebex.data.SocketGameRepository

/**
 * There is no dispatcher switch here; loadDirectHistory calls this inside Dispatchers.IO.
 */
internal fun loadDirectConversationPage(repository: SocketGameRepository, target: String, token: String, beforeSequence: Long?): com.renbebex.data.DirectMessageHistoryPage {
    return repository.loadDirectConversation(target, token, beforeSequence)
}
