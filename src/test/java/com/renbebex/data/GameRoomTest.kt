/*
 * Checks the canStart rule on GameRoom and the preparing statuses of RoomStatus. The room helper
 * builds a waiting public room of five ready players and lets each test change one input. Minimum
 * and maximum stay at their defaults, which the first test shows act as 5 and 12.
 */
package com.renbebex.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GameRoomTest {
    /**
     * Every generated player is ready and has a distinct id p1, p2 and so on.
     */
    private fun players(count: Int) = (1..count).map { RoomPlayer("p$it", "Người $it", isReady = true) }

    private fun room(
        players: List<RoomPlayer> = players(5),
        status: RoomStatus = RoomStatus.WAITING,
        serverCanStart: Boolean? = null,
        reservedSeats: Set<Int> = emptySet(),
    ) = GameRoom(
        id = "r",
        name = "Phòng",
        code = "123456",
        visibility = RoomVisibility.PUBLIC,
        stakePerPlayer = 0,
        players = players,
        status = status,
        serverCanStart = serverCanStart,
        reservedSeats = reservedSeats,
    )

    @Test
    fun canStartNeedsWaitingStatusAndPlayerCountWithinInclusiveBounds() {
        assertTrue(room(players(5)).canStart)
        assertTrue(room(players(12)).canStart)
        assertFalse(room(players(4)).canStart)
        assertFalse(room(players(13)).canStart)
        // Bounds are inclusive: with both set to 2, exactly two players can start.
        assertTrue(room(players(2)).copy(minimumPlayers = 2, maximumPlayers = 2).canStart)
        // Every status other than WAITING blocks the start.
        RoomStatus.entries.filter { it != RoomStatus.WAITING }.forEach {
            assertFalse(it.name, room(status = it).canStart)
        }
    }

    @Test
    fun canStartRejectsRepeatedAccountsAndReservedSeats() {
        val five = players(5)
        // Five entries with p1 twice block the start, even under another display name.
        assertFalse(room(five.dropLast(1) + five[0].copy(displayName = "Bản sao")).canStart)
        // Any reserved seat blocks the start.
        assertFalse(room(reservedSeats = setOf(3)).canStart)
    }

    @Test
    fun serverCanStartReplacesOnlyTheAllReadyCheck() {
        val oneNotReady = players(5).mapIndexed { index, player -> player.copy(isReady = index < 4) }
        assertFalse(room(oneNotReady).canStart)
        // serverCanStart true lets one not-ready player through, while false blocks even an
        // all-ready room.
        assertTrue(room(oneNotReady, serverCanStart = true).canStart)
        assertFalse(room(players(5), serverCanStart = false).canStart)
        // The other rules still hold when the server says yes.
        assertFalse(room(players(4), serverCanStart = true).canStart)
        assertFalse(room(status = RoomStatus.PLAYING, serverCanStart = true).canStart)
        assertFalse(room(reservedSeats = setOf(1), serverCanStart = true).canStart)
    }

    @Test
    fun preparingStatusesCountDownFromTheirSuffixAndPlainPreparingFromFive() {
        val preparing = listOf(
            RoomStatus.PREPARING,
            RoomStatus.PREPARING_5,
            RoomStatus.PREPARING_4,
            RoomStatus.PREPARING_3,
            RoomStatus.PREPARING_2,
            RoomStatus.PREPARING_1,
        )
        assertEquals(preparing, RoomStatus.entries.filter { it.isPreparing() })
        // Plain PREPARING counts 5, like PREPARING_5. Each numbered status counts down from its
        // own suffix.
        assertEquals(listOf(5, 5, 4, 3, 2, 1), preparing.map { it.preparingCountdownSeconds })
    }
}
