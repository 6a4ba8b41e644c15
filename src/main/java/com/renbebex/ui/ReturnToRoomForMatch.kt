package com.renbebex.ui

import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.GameRoom
import com.renbebex.data.ServerRoomReturnRepository

/**
 * Goes by room id rather than code, with the account subject as the account id.
 */
internal suspend fun returnToRoomForMatch(
    repository: ServerRoomReturnRepository,
    currentRoom: GameRoom,
    currentAccount: AuthenticatedAccount,
    matchId: String
): GameRoom {
    return repository.returnToRoom(
        roomId = currentRoom.id,
        accountId = currentAccount.subject,
        matchId = matchId
    )
}
