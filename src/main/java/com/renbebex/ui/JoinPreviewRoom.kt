package com.renbebex.ui

import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.GameRoom
import com.renbebex.data.RoomPlayer
import com.renbebex.data.SocketGameRepository

suspend fun joinPreviewRoom(
    repository: SocketGameRepository,
    preview: GameRoom,
    currentAccount: AuthenticatedAccount,
): GameRoom {
    // The player is identified by the account subject, and the server's returned room replaces the
    // preview.
    return repository.joinRoom(
        preview.code,
        RoomPlayer(
            id = currentAccount.subject,
            name = currentAccount.displayName,
            photoUrl = currentAccount.photoUrl,
        ),
    )
}
