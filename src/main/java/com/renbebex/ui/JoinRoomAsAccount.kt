/*
 * Joins the room by its code, sending the account's subject, display name and photo URL as the
 * player, and returns the repository's resulting room.
 */
package com.renbebex.ui

import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.GameRoom
import com.renbebex.data.RoomPlayer
import com.renbebex.data.SocketGameRepository

internal suspend fun joinRoomAsAccount(
    repository: SocketGameRepository,
    roomToOpen: GameRoom,
    currentAccount: AuthenticatedAccount
): GameRoom {
    return repository.joinRoom(
        code = roomToOpen.code,
        player = RoomPlayer(
            accountId = currentAccount.subject,
            displayName = currentAccount.displayName,
            photoUrl = currentAccount.photoUrl
        )
    )
}
