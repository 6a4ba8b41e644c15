/*
 * Exercises the in-memory repository through its public calls. The tests cover seeded room listing
 * and code lookup, creation and joining, readiness, capacity changes, host hand-over with seat
 * moves, cancellation, match start and spectator snapshots. Outcomes of calls such as leaveRoom
 * are checked by reading the stored room back by code rather than through a return value. The
 * seeded rooms CC2001 to CC2003 and the demo live, finished and waiting rooms are present in every
 * test.
 */
package com.renbebex.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs in Robolectric's sandbox although the repository needs no Context: its room codes come from
 * kotlin.random.Random, whose first use probes android.os.Build; outside the sandbox that fails on
 * the class path's android-all and leaves Build unusable for the Robolectric tests after it.
 */
@RunWith(RobolectricTestRunner::class)
class DevelopmentGameRepositoryTest {
    /**
     * JUnit builds a new instance per test method, so each test starts from a fresh seeded
     * repository. Changes such as finishing demo-live-room do not leak into other tests.
     */
    private val repository = DevelopmentGameRepository()

    /**
     * Only id and seat vary. Every other RoomPlayer field keeps its default, which the equality
     * checks below depend on.
     */
    private fun player(id: String, seatIndex: Int? = null) = RoomPlayer(id, "Người $id", seatIndex = seatIndex)

    private fun createRoom(maximumPlayers: Int = 12, visibility: RoomVisibility = RoomVisibility.PUBLIC) =
        repository.createRoom(visibility, 100, player("host"), maximumPlayers)

    /**
     * The !! fails the test outright if the room can no longer be found by its code.
     */
    private fun current(room: GameRoom) = repository.roomByCode(room.code)!!

    private fun GameRoom.player(id: String) = players.single { it.accountId == id }

    @Test
    fun publicRoomsAreSortedByPlayerCountAndFoundByTrimmedCaseInsensitiveCode() {
        // The private room is left out of publicRooms, yet it is still found by its code.
        val privateRoom = createRoom(visibility = RoomVisibility.PRIVATE)
        // Only the three seeded rooms are listed. The newly created private room is absent.
        assertEquals(listOf("CC2001", "CC2002", "CC2003"), repository.publicRooms().map { it.code })
        // Surrounding spaces and lower case still resolve to the seeded waiting room.
        assertEquals("demo-waiting-room", repository.roomByCode(" cc2003 ")?.id)
        assertEquals(privateRoom, repository.roomByCode(privateRoom.code))
        assertNull(repository.roomByCode("CC9999"))
    }

    @Test
    fun createdRoomHasASixDigitCodeAReadyHostAndSeatBoundMinimum() {
        val room = createRoom(maximumPlayers = 3)
        // Six digits with no leading zero, for example 305812. The code doubles as the assertion
        // message, so a failure shows it.
        assertTrue(room.code, room.code.matches(Regex("[1-9][0-9]{5}")))
        assertEquals("Phòng ${room.code}", room.name)
        // The given host is stored flagged as host and ready, with no seat set.
        assertEquals(listOf(player("host").copy(isHost = true, isReady = true)), room.players)
        // The minimum follows the maximum: 3 seats need 3 players, and 12 seats need 5. A maximum
        // of 4 is refused.
        assertEquals(3, room.minimumPlayers)
        assertEquals(5, createRoom(maximumPlayers = 12).minimumPlayers)
        assertThrows(IllegalArgumentException::class.java) { createRoom(maximumPlayers = 4) }
        assertThrows(IllegalArgumentException::class.java) {
            // A negative stake is refused at creation.
            repository.createRoom(RoomVisibility.PUBLIC, -1, player("host"))
        }
    }

    @Test
    fun joinAddsANotReadyGuestUntilTheRoomIsFull() {
        val room = createRoom(maximumPlayers = 2)
        // Host and ready flags sent with a joining guest are dropped, and the guest is stored as a
        // plain not-ready player.
        val joined = repository.joinRoom(room.code, player("guest").copy(isHost = true, isReady = true))
        assertEquals(player("guest"), joined.player("guest"))
        // A member joining again gets the full room back unchanged.
        assertEquals(joined, repository.joinRoom(room.code, player("guest")))
        // The two-seat room is now full. A seeded room also refuses the join, and an unknown code
        // fails with a different exception type.
        assertThrows(IllegalArgumentException::class.java) { repository.joinRoom(room.code, player("late")) }
        assertThrows(IllegalArgumentException::class.java) { repository.joinRoom("CC2001", player("late")) }
        assertThrows(IllegalStateException::class.java) { repository.joinRoom("000000", player("late")) }
    }

    @Test
    fun guestsToggleReadyButTheHostStaysReady() {
        val room = createRoom(maximumPlayers = 2)
        repository.joinRoom(room.code, player("guest"))
        // Once both players in a two-seat room are ready, canStart becomes true.
        assertTrue(repository.setPlayerReady(room.id, "guest", true).canStart)
        assertFalse(repository.setPlayerReady(room.id, "guest", false).player("guest").isReady)
        // Trying to un-ready the host has no effect; it stays ready.
        assertTrue(repository.setPlayerReady(room.id, "host", false).player("host").isReady)
        assertThrows(IllegalArgumentException::class.java) { repository.setPlayerReady(room.id, "stranger", true) }
    }

    @Test
    fun onlyTheHostChangesCapacityAndNeverBelowThePlayersPresent() {
        val room = createRoom()
        repository.joinRoom(room.code, player("a"))
        repository.joinRoom(room.code, player("b"))
        // Rejected in turn: a non-host, a capacity of 2 (below the 3 present), and a capacity of 5
        // even though it fits them.
        assertThrows(IllegalArgumentException::class.java) { repository.updateRoomCapacity(room.id, "a", 3) }
        assertThrows(IllegalArgumentException::class.java) { repository.updateRoomCapacity(room.id, "host", 2) }
        assertThrows(IllegalArgumentException::class.java) { repository.updateRoomCapacity(room.id, "host", 5) }
        val three = repository.updateRoomCapacity(room.id, "host", 3)
        assertEquals(3 to 3, three.minimumPlayers to three.maximumPlayers)
        // Shrinking to 3 seats the three players at 0, 1 and 2.
        assertEquals(listOf(0, 1, 2), three.players.map { it.seatIndex })
        assertEquals(5, repository.updateRoomCapacity(room.id, "host", 12).minimumPlayers)
    }

    @Test
    fun leavingHostPassesTheRoomToTheFirstRealPlayer() {
        val room = createRoom()
        // The development player joins before a and b, so it comes first in the list but is
        // skipped when a new host is chosen.
        val demoId = repository.addDevelopmentPlayer(room.id).players.last().accountId
        repository.joinRoom(room.code, player("a"))
        repository.joinRoom(room.code, player("b"))
        // A guest leaving does not change the host.
        repository.leaveRoom(room.id, "a")
        assertTrue(current(room).player("host").isHost)

        repository.leaveRoom(room.id, "host")
        val after = current(room)
        assertEquals(RoomStatus.WAITING, after.status)
        // The demo player keeps its place before b. Only the host flag, the ready flag and seat 0
        // move to b.
        assertEquals(listOf(demoId, "b"), after.players.map { it.accountId })
        assertEquals(player("b").copy(isHost = true, isReady = true, seatIndex = 0), after.player("b"))
        assertFalse(after.player(demoId).isHost)
    }

    @Test
    fun newHostTakesSeatZeroAndItsHolderMovesAside() {
        // The new host's own seat, when it has one, goes to the seat-0 holder.
        val swap = createRoom()
        // a sits at 3 and b at 0. When the host leaves, a becomes host and takes seat 0, and b
        // receives a's old seat 3.
        repository.joinRoom(swap.code, player("a", seatIndex = 3))
        repository.joinRoom(swap.code, player("b", seatIndex = 0))
        repository.leaveRoom(swap.id, "host")
        assertEquals(listOf(0, 3), current(swap).players.map { it.seatIndex })

        // Otherwise the holder takes the lowest free seat above 0.
        val free = createRoom()
        repository.joinRoom(free.code, player("a"))
        repository.joinRoom(free.code, player("b", seatIndex = 0))
        repository.joinRoom(free.code, player("c", seatIndex = 1))
        repository.leaveRoom(free.id, "host")
        // a had no seat and c holds 1, so b moves from 0 to 2. The result is a at 0, b at 2, c at
        // 1.
        assertEquals(listOf(0, 2, 1), current(free).players.map { it.seatIndex })
    }

    @Test
    fun roomIsCancelledWhenEmptiedOrLeftToDemoPlayers() {
        val solo = createRoom()
        repository.leaveRoom(solo.id, "host")
        // The room is still found by code, now CANCELLED, but it drops out of publicRooms.
        assertEquals(RoomStatus.CANCELLED, current(solo).status)
        assertFalse(repository.publicRooms().any { it.id == solo.id })

        val demoOnly = createRoom()
        // A room left holding only development players after the host leaves is cancelled too.
        repository.addDevelopmentPlayer(demoOnly.id)
        repository.leaveRoom(demoOnly.id, "host")
        assertEquals(RoomStatus.CANCELLED, current(demoOnly).status)
    }

    @Test
    fun onlyTheHostStartsAReadyRoomWithTwentyDistinctQuestions() {
        val room = createRoom(maximumPlayers = 2)
        repository.joinRoom(room.code, player("guest"))
        // The guest is not ready, so even the host cannot start. After readying, the guest still
        // cannot.
        assertThrows(IllegalArgumentException::class.java) { repository.startMatch(room.id, "host") }
        repository.setPlayerReady(room.id, "guest", true)
        assertThrows(IllegalArgumentException::class.java) { repository.startMatch(room.id, "guest") }

        val questions = repository.startMatch(room.id, "host")
        // Twenty questions with twenty distinct prompts means none repeats. Each correct index
        // lies within its options.
        assertEquals(20, questions.map { it.prompt }.distinct().size)
        assertEquals(20, questions.size)
        questions.forEach { assertTrue(it.prompt, it.correctIndex in it.options.indices) }
        assertEquals(RoomStatus.PLAYING, current(room).status)
        // Starting a room that is already playing is refused.
        assertThrows(IllegalArgumentException::class.java) { repository.startMatch(room.id, "host") }
    }

    @Test
    fun automaticStartSkipsTheHostCheckButStillNeedsEnoughPlayers() {
        // The seeded waiting room has 4 ready players of the 5 needed.
        assertThrows(IllegalArgumentException::class.java) { repository.startMatchAutomatically("demo-waiting-room") }
        // One more player brings the seeded room to the 5 needed. Without naming any caller, the
        // start returns 20 questions.
        repository.addDevelopmentPlayer("demo-waiting-room")
        assertEquals(20, repository.startMatchAutomatically("demo-waiting-room").size)
    }

    @Test
    fun spectatorSnapshotsTakeTheRoomsCurrentStatus() {
        // The seeded live room shows question 7 with 6 completed, and twelve standings ranked 1 to
        // 12 in falling score.
        val live = repository.spectatorSnapshot("demo-live-room")!!
        assertEquals(RoomStatus.PLAYING, live.status)
        assertEquals(7, live.currentQuestion?.number)
        assertEquals(6, live.completedQuestions.size)
        assertEquals((1..12).toList(), live.standings.map { it.rank })
        assertEquals(live.standings.sortedByDescending { it.score }, live.standings)

        // Finishing the live room turns its snapshot to FINISHED. The waiting room and unknown ids
        // give no snapshot.
        repository.finishMatch("demo-live-room")
        assertEquals(RoomStatus.FINISHED, repository.spectatorSnapshot("demo-live-room")?.status)
        assertEquals(20, repository.spectatorSnapshot("demo-finished-room")?.completedQuestions?.size)
        assertNull(repository.spectatorSnapshot("demo-waiting-room"))
        assertNull(repository.spectatorSnapshot("unknown"))
    }
}
