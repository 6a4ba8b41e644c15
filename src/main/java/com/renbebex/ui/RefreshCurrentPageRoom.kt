/*
 * Reloads the given room by its code; a null lookup throws IllegalStateException naming that code.
 */
package com.renbebex.ui

import com.renbebex.data.GameRoom
import com.renbebex.data.SocketGameRepository

internal suspend fun refreshCurrentPageRoom(
    repository: SocketGameRepository,
    current: GameRoom
): GameRoom {
    return repository.roomByCode(current.code) ?: error("Không tìm thấy phòng ${current.code}.")
}
