/*
 * Asks the server to invite one online player into a chosen seat of the selected room.
 */
package com.renbebex.ui

import androidx.compose.runtime.MutableIntState
import com.renbebex.data.GameRoom
import com.renbebex.data.OnlineRoomInvitee
import com.renbebex.data.SocketGameRepository

internal fun sendRoomInvite(
    repository: SocketGameRepository,
    selectedRoom: GameRoom,
    invitee: OnlineRoomInvitee,
    inviteSeat: MutableIntState
) {
    // The seat is read from shared state at call time. The call runs on the caller's thread, so
    // sendRoomInviteAndReport moves it to Dispatchers.IO.
    repository.inviteToRoom(
        roomId = selectedRoom.id,
        seatIndex = inviteSeat.intValue,
        targetAccountId = invitee.accountId
    )
}
