/*
 * Holds one room player's data; only accountId and displayName lack defaults.
 */
package com.renbebex.data

data class RoomPlayer(
    val accountId: String,
    val displayName: String,
    val isHost: Boolean = false,
    val photoUrl: String? = null,
    val isReady: Boolean = false,
    val seatIndex: Int? = null
)
