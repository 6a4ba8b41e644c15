/*
 * Asks the repository to set the room's maximum player count for currentPlayer's account and
 * returns the room it sends back, running on the caller's dispatcher.
 */
package com.renbebex.ui

import com.renbebex.data.GameRoom
import com.renbebex.data.RoomPlayer
import com.renbebex.data.SocketGameRepository

internal class UpdateRoomCapacity(
  private val repository: SocketGameRepository,
  private val current: GameRoom,
  private val currentPlayer: RoomPlayer,
  private val maximumPlayers: Int,
) {
  suspend operator fun invoke(): GameRoom {
    return repository.updateRoomCapacity(current.id, currentPlayer.accountId, maximumPlayers)
  }
}
