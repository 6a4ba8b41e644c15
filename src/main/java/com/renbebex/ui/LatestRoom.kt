/*
 * Fetches the current server copy of a room by its code, possibly null.
 */
package com.renbebex.ui

import com.renbebex.data.GameRoom
import com.renbebex.data.SocketGameRepository

private suspend fun SocketGameRepository.latestRoom(currentRoom: GameRoom): GameRoom? {
    return roomByCode(currentRoom.code)
}
