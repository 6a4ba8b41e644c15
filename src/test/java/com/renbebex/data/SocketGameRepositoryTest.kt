/*
 * Runs SocketGameRepository against the GameServerStub server over socket.io, with each device
 * being its own repository registered for presence through online(). The tests cover a full room
 * and match cycle with payouts, seat-holding invites, direct messages, and catching up after a
 * dropped link. They also check that invalid inputs and server refusals surface as exceptions.
 * Server pushes arrive on other threads, so the state flows are polled with awaitValue rather than
 * read once.
 */
package com.renbebex.data

import com.renbebex.testing.GameServerStub
import com.renbebex.testing.TestAccount
import com.renbebex.testing.awaitValue
import io.socket.client.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocketGameRepositoryTest {
    @get:Rule
    val server = GameServerStub

    private val TestAccount.player get() = RoomPlayer(id, displayName)

    /** One device of a signed-in player: presence (and its token) registered, as after sign-in. */
    private fun online(account: TestAccount, privateChat: Boolean = false) = SocketGameRepository().apply {
        registerPresence(account.id, account.displayName, null, account.idToken)
        if (privateChat) registerPrivateChatAccount(account.id, account.displayName, null, account.idToken)
    }

    @Test
    fun aMatchRunsFromCreateToPayoutsAndThePlayersReturnToTheRoom() {
        val host = TestAccount("Chủ phòng")
        val guest = TestAccount("Khách")
        val hosting = online(host)
        val joining = online(guest)
        val created = hosting.createRoom(RoomVisibility.PRIVATE, 100, host.player, maximumPlayers = 2)
        // The code is padded with spaces, which the join trims away.
        val joined = joining.joinRoom(" ${created.code} ", guest.player)
        assertEquals(listOf(host.id, guest.id), joined.players.map { it.accountId })
        // The room cannot start until the guest marks ready.
        assertFalse(joined.canStart)
        assertTrue(joining.setPlayerReady(joined.id, guest.id, true).canStart)

        joining.sendRoomChat(created.id, "  Chào cả phòng  ", guest.idToken)
        // The host sees the chat line trimmed, pushed into roomChatMessages under the room's id.
        assertEquals("Chào cả phòng", awaitValue { hosting.roomChatMessages.value[created.id]?.singleOrNull() }.message)

        hosting.startMatch(created.id, host.id)
        // Each device waits until its own matchState shows this question as PLAYING before
        // answering; both pick the same option (question % 4).
        for (question in 0 until 20) {
            for (device in listOf(hosting, joining)) {
                val state = awaitValue {
                    device.matchState.value?.takeIf { it.status == RoomStatus.PLAYING && it.currentQuestion == question }
                }
                assertEquals(4, state.question?.options?.size)
                device.submitMatchAnswer(state.matchId, question, question % 4)
            }
        }
        val finished = awaitValue { hosting.matchState.value?.takeIf { it.status == RoomStatus.FINISHED } }
        // The first listed player is checked to be the declared winner.
        val winner = finished.players.first().accountId
        assertEquals(winner, finished.winnerAccountId)
        assertEquals(setOf(host.id, guest.id), finished.lastQuestionResult?.answers?.map { it.accountId }?.toSet())
        // Two stakes of 100 less the 15% fee go to the winner of a two-seat room.
        assertEquals(mapOf(winner to 170L), finished.coinPayouts)

        // After FINISHED, the guest's return puts the room back to WAITING with both players still
        // seated.
        val returned = ServerRoomReturnRepository().returnToRoom(created.id, guest.id, finished.matchId)
        assertEquals(RoomStatus.WAITING to 2, returned.status to returned.players.size)
        val outsider = assertThrows(IllegalStateException::class.java) {
            ServerRoomReturnRepository().returnToRoom(created.id, TestAccount("Người ngoài").id, finished.matchId)
        }
        assertEquals("Bạn không còn ở trong phòng này.", outsider.message)
        // The guest's saved entry has the match's id; a win nets 170 − 100 = 70, and a loss loses
        // the 100 stake.
        val saved = ServerMatchHistoryRepository().matchHistory(guest.id).single()
        assertEquals(finished.matchId to (if (winner == guest.id) 70L else -100L), saved.id to saved.coinChange)
    }

    @Test
    fun anInviteHoldsItsSeatUntilTheOnlinePlayerAccepts() {
        val host = TestAccount("Chủ phòng")
        val friend = TestAccount("Bạn thân")
        val hosting = online(host)
        val invited = online(friend)
        val room = hosting.createRoom(RoomVisibility.PUBLIC, 0, host.player, maximumPlayers = 3)
        assertTrue(hosting.onlineInvitees().any { it.accountId == friend.id })

        // Reserves seat 2 for the friend, and the host sees it in reservedSeats; ifEmpty keeps the
        // poll going until the reservation arrives.
        hosting.inviteToRoom(room.id, 2, friend.id)
        val invite = awaitValue { invited.incomingRoomInvite.value }
        assertEquals(room.code to 2, invite.roomCode to invite.seatIndex)
        assertEquals(setOf(2), awaitValue { hosting.roomSnapshots.value[room.id]?.reservedSeats?.ifEmpty { null } })

        // Accepting seats the friend in the reserved seat 2, clears the reservation and empties
        // incomingRoomInvite.
        val seated = invited.respondToRoomInvite(invite, accept = true, friend.player)
        assertEquals(2, seated?.players?.single { it.accountId == friend.id }?.seatIndex)
        assertTrue(seated!!.reservedSeats.isEmpty())
        assertNull(invited.incomingRoomInvite.value)
        assertEquals("Bạn thân đã chấp nhận lời mời.", awaitValue { hosting.roomInviteStatus.value })
    }

    @Test
    fun aDirectMessageReachesTheRecipientLiveAndInTheConversation() {
        val writer = TestAccount("An")
        val reader = TestAccount("Bình")
        val writing = online(writer, privateChat = true)
        val reading = online(reader, privateChat = true)

        writing.sendDirectMessage(reader.id, "  Chơi một ván không?  ", writer.idToken, "client-1")
        // The sender's own list holds the trimmed message at once, without waiting for a push.
        assertEquals("Chơi một ván không?", writing.directMessages.value.single().message)
        val received = awaitValue { reading.directMessages.value.singleOrNull() }
        assertEquals(writer.id to reader.id, received.senderAccountId to received.recipientAccountId)
        // The loaded conversation returns exactly the message that arrived live.
        assertEquals(
            listOf(received),
            reading.loadDirectConversation(writer.id, reader.idToken).messages,
        )
    }

    @Test
    fun aReconnectSeatsThePlayerAgainAndCatchesUpOnPresenceAndMessages() {
        val host = TestAccount("Chủ phòng")
        val guest = TestAccount("Khách")
        val hosting = online(host, privateChat = true)
        val joining = online(guest, privateChat = true)
        val room = hosting.createRoom(RoomVisibility.PRIVATE, 0, host.player, maximumPlayers = 3)
        joining.joinRoom(room.code, guest.player)
        // The repository keeps its socket private; the test drops the link through it.
        val link = SocketGameRepository::class.java.getDeclaredField("socket")
            .apply { isAccessible = true }.get(joining) as Socket
        // Dropping the socket directly leaves presence and the seat unregistered by this
        // repository.
        link.disconnect()

        // While the guest is away, their other device leaves the room and signs out, and the host writes.
        online(guest).apply { leaveRoom(room.id, guest.id) }.unregisterPresence()
        hosting.sendDirectMessage(guest.id, "Quay lại phòng nhé", host.idToken, "client-2")
        assertFalse(hosting.roomByCode(room.code)!!.players.any { it.accountId == guest.id })
        awaitValue { hosting.onlineInvitees().takeIf { invitees -> invitees.none { it.accountId == guest.id } } }

        // After reconnecting, the server seats the guest again, lists them among online invitees,
        // and delivers the message sent while away.
        link.connect()
        awaitValue { hosting.roomByCode(room.code)?.players?.find { it.accountId == guest.id } }
        awaitValue { hosting.onlineInvitees().find { it.accountId == guest.id } }
        assertEquals("Quay lại phòng nhé", awaitValue { joining.directMessages.value.singleOrNull() }.message)
    }

    @Test
    fun inputsOutsideTheRulesFailBeforeTheServerAndItsRefusalsCarryItsMessage() {
        val host = TestAccount("Chủ phòng")
        val hosting = online(host)
        // Returns the message of the IllegalArgumentException the call throws.
        fun refusal(call: () -> Unit) = assertThrows(IllegalArgumentException::class.java) { call() }.message
        assertEquals("Mày chưa nhập mã phòng.", refusal { hosting.joinRoom("   ", host.player) })
        assertEquals("Mức cược không hợp lệ.", refusal { hosting.createRoom(RoomVisibility.PUBLIC, 300, host.player) })
        // Four players is refused, whereas rooms of 2 and 3 are created in the other tests.
        assertEquals("Số người chơi không hợp lệ.", refusal { hosting.createRoom(RoomVisibility.PUBLIC, 0, host.player, 4) })
        assertEquals("Sức chứa phòng không hợp lệ.", refusal { hosting.updateRoomCapacity("room", host.id, 5) })
        assertEquals("Tin nhắn không hợp lệ.", refusal { hosting.deleteDirectMessageForMe(" ", host.idToken) })

        // A 5,000 stake passes the argument checks and is refused with an IllegalStateException
        // that quotes the fresh account's 1,000 balance.
        val broke = assertThrows(IllegalStateException::class.java) {
            hosting.createRoom(RoomVisibility.PUBLIC, 5_000, host.player)
        }
        assertEquals("Số dư 1000 Coin không đủ để tạo phòng cược 5000 Coin.", broke.message)
    }
}
