/*
 * Fetches the selected room again by code; error() raises IllegalStateException if the repository
 * returns null.
 */
package com.renbebex.ui

import com.renbebex.data.GameRoom
import com.renbebex.data.SocketGameRepository

internal suspend fun refreshSelectedRoom(
    repository: SocketGameRepository,
    selected: GameRoom
): GameRoom {
    return repository.roomByCode(selected.code) ?: error("Không tìm thấy phòng ${selected.code}.")
}
