/*
 * Turns the room-creation form's Compose state into one createRoom call, with the signed-in
 * account as the creating player.
 */
package com.renbebex.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.GameRoom
import com.renbebex.data.RoomPlayer
import com.renbebex.data.RoomVisibility
import com.renbebex.data.SocketGameRepository

internal suspend fun SocketGameRepository.createRoomForAccount(
    currentAccount: AuthenticatedAccount,
    isPublicState: MutableState<Boolean>,
    stakeState: MutableIntState,
    maximumPlayersState: MutableIntState
): GameRoom {
    // The stake is widened from Int to Long and the flag maps true to PUBLIC, false to PRIVATE;
    // host and ready flags take RoomPlayer's defaults.
    return createRoom(
        visibility = if (isPublicState.value) RoomVisibility.PUBLIC else RoomVisibility.PRIVATE,
        stakePerPlayer = stakeState.intValue.toLong(),
        player = RoomPlayer(
            accountId = currentAccount.subject,
            displayName = currentAccount.displayName,
            photoUrl = currentAccount.photoUrl
        ),
        maximumPlayers = maximumPlayersState.intValue
    )
}
