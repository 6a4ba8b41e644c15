/*
 * Forwards target, text, token and client message id unchanged to the repository's send call,
 * returning nothing.
 */
package com.renbebex.ui

import com.renbebex.data.SocketGameRepository

internal fun sendDirectMessageNow(repository: SocketGameRepository, target: String, text: String, token: String, clientMessageId: String) {
    repository.sendDirectMessage(target, text, token, clientMessageId)
}
