/*
 * Hands a message id and token to the repository's delete-for-me call, returning nothing.
 */
package com.renbebex.ui

import com.renbebex.data.SocketGameRepository

internal fun removeDirectMessageForMe(repository: SocketGameRepository, messageId: String, token: String) {
    repository.deleteDirectMessageForMe(messageId, token)
}
