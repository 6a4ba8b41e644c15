/*
 * Reloads the room by code, throwing IllegalStateException with the code when the lookup returns
 * null.
 */
package com.renbebex.ui

import com.renbebex.data.GameRoom
import com.renbebex.data.SocketGameRepository

internal suspend fun refreshCurrentRoom(
    repository: SocketGameRepository,
    current: GameRoom
): GameRoom {
    return repository.roomByCode(current.code) ?: error("Không tìm thấy phòng ${current.code}.")
}
