/*
 * Carries an invitation to a room, with the inviter's identity and the offered seat index.
 */
package com.renbebex.data

data class IncomingRoomInvite(
    val inviteId: String,
    val roomId: String,
    val roomCode: String,
    val roomName: String,
    val stakePerPlayer: Long,
    val inviterAccountId: String,
    val inviterDisplayName: String,
    val inviterPhotoUrl: String? = null,
    val seatIndex: Int
)
