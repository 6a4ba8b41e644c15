/*
 * Resynchronizes the room with the given code by delegating entirely to resyncRoom.
 */
package com.renbebex.data

internal suspend fun SocketGameRepository.resyncRoomAfterConnect(code: String) {
    resyncRoom(code)
}
