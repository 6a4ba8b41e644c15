/*
 * Fetches one direct-conversation history page by passing target, token and optional
 * beforeSequence cursor unchanged to the repository.
 */
package com.renbebex.ui

import com.renbebex.data.DirectMessageHistoryPage
import com.renbebex.data.SocketGameRepository

internal fun loadDirectConversationPage(repository: SocketGameRepository, target: String, token: String, beforeSequence: Long?): DirectMessageHistoryPage {
    return repository.loadDirectConversation(target, token, beforeSequence)
}
