/*
 * Sends a chat message to current's room through the repository with the given Firebase ID token,
 * with no thread switch or error handling of its own.
 */
package com.renbebex.ui

import com.renbebex.data.GameRoom
import com.renbebex.data.SocketGameRepository

internal class SendRoomChat(
  private val repository: SocketGameRepository,
  private val current: GameRoom,
  private val message: String,
  private val firebaseIdToken: String,
) {
  suspend operator fun invoke() {
    repository.sendRoomChat(current.id, message, firebaseIdToken)
  }
}
