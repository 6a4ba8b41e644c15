/*
 * Defines quiz room operations: creating, finding, joining and leaving rooms, setting readiness
 * and capacity, starting a match for its questions, spectating and finishing. Room-changing calls
 * return the updated GameRoom.
 */
package com.renbebex.data

interface GameRepository {
    /**
     * When the caller omits maximumPlayers, the room allows 12.
     */
    fun createRoom(
        visibility: RoomVisibility,
        stakePerPlayer: Long,
        player: RoomPlayer,
        maximumPlayers: Int = 12,
    ): GameRoom
    fun updateRoomCapacity(roomId: String, accountId: String, maximumPlayers: Int): GameRoom
    /**
     * Returns null when no room has this code.
     */
    fun roomByCode(code: String): GameRoom?
    fun publicRooms(): List<GameRoom>
    fun joinRoom(code: String, player: RoomPlayer): GameRoom
    /**
     * Callers may leave out the wallet authorization; it defaults to null.
     */
    fun leaveRoom(
        roomId: String,
        accountId: String,
        walletAuthorization: CoinWalletAuthorization? = null,
    )
    fun setPlayerReady(roomId: String, accountId: String, isReady: Boolean): GameRoom
    fun addDevelopmentPlayer(roomId: String): GameRoom
    fun startMatch(roomId: String, accountId: String): List<QuizQuestion>
    /**
     * Unlike startMatch, it needs no account id to start.
     */
    fun startMatchAutomatically(roomId: String): List<QuizQuestion>
    /**
     * Returns null when no snapshot is available.
     */
    fun spectatorSnapshot(roomId: String): SpectatorMatchSnapshot?
    fun finishMatch(roomId: String)
}
