/*
 * Holds one game room's settings, seated players and status, and works out from them whether the
 * room may start.
 */
package com.renbebex.data

data class GameRoom(
    val id: String,
    val name: String,
    val code: String,
    val visibility: RoomVisibility,
    val stakePerPlayer: Long,
    val players: List<RoomPlayer>,
    val status: RoomStatus = RoomStatus.WAITING,
    val minimumPlayers: Int = 5,
    val maximumPlayers: Int = 12,
    val serverCanStart: Boolean? = null,
    val reservedSeats: Set<Int> = emptySet()
) {
    /**
     * True only while the room is WAITING, the player count is within the minimum and maximum, no
     * accountId repeats, no seat is reserved, and either the server says it can start or, when the
     * server gave no answer, every player is ready.
     */
    val canStart: Boolean
        get() = status == RoomStatus.WAITING &&
            players.size in minimumPlayers..maximumPlayers && players
            .map { it.accountId }.distinct().size == players.size &&
            reservedSeats.isEmpty() && (
            serverCanStart ?: players.all { it.isReady })
}
