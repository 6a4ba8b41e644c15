/*
 * Returns the public room list straight from the socket repository.
 */
package com.renbebex.ui

import com.renbebex.data.GameRoom
import com.renbebex.data.SocketGameRepository

internal suspend fun loadPublicRooms(repository: SocketGameRepository): List<GameRoom> =
    repository.publicRooms()
