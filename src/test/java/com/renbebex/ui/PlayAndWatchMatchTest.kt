package com.renbebex.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.renbebex.data.GameRoom
import com.renbebex.data.MatchHistoryStore
import com.renbebex.data.RoomPlayer
import com.renbebex.data.RoomStatus
import com.renbebex.data.RoomVisibility
import com.renbebex.data.SocketGameRepository
import com.renbebex.testing.GameServerStub
import com.renbebex.testing.MusicServiceHost
import com.renbebex.testing.ShadowCredentialManager
import com.renbebex.testing.TestAccount
import com.renbebex.testing.unsignedJwt
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Jobs 6 and 7 through MainActivity on the stand-in (3-second questions). The rooms' pages are
 * another job's: the other accounts create the room and start the match from their own clients,
 * and the app's account takes its seat from a second client of the same account (as from another
 * device); from the countdown on, the app follows and plays the match on its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCredentialManager::class])
class PlayAndWatchMatchTest {
    @get:Rule(order = 0)
    val server = GameServerStub

    @get:Rule(order = 1)
    val musicService = MusicServiceHost()

    @get:Rule(order = 2)
    val composeRule = createAndroidComposeRule<MainActivity>()

    private class Me(val id: String, val name: String, val token: String)

    private class Started(val host: SocketGameRepository, val hostId: String, val room: GameRoom)

    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun stopBackground() {
        background.cancel()
        System.clearProperty(ShadowCredentialManager.PROPERTY)
    }

    @Test
    fun aMatchIsPlayedToResultsWithItsPayoutsAndKeptInHistory() {
        val me = signIn("Lan")
        val host = startMatch(me, stake = 100).host
        // The host answers each question at once, so a question ends as soon as the app answers.
        background.launch {
            host.matchState.filterNotNull().filter { it.status == RoomStatus.PLAYING && it.question != null }
                .distinctUntilChangedBy { it.currentQuestion }
                .collect { runCatching { host.submitMatchAnswer(it.matchId, it.currentQuestion, 0) } }
        }
        waitFor("Trận đấu bắt đầu sau", substring = true)
        for (number in 1..20) {
            val question = await { host.matchState.value?.takeIf { it.currentQuestion == number - 1 }?.question }
            waitFor("CÂU $number/20")
            click("B. ${question.options[1]}")
        }
        waitFor("KẾT QUẢ")
        val finished = await { host.matchState.value?.takeIf { it.status == RoomStatus.FINISHED } }
        val winner = finished.players.first { it.accountId == finished.winnerAccountId }
        waitFor("#1 ${winner.displayName}", substring = true)
        // Two stakes of 100 less the 15% fee, all to the winner.
        assertEquals(1, count("+170 Coin"))
        val entry = await { MatchHistoryStore(composeRule.activity).load(me.id).firstOrNull { it.id == finished.matchId } }
        assertEquals(if (winner.accountId == me.id) 70L else -100L, entry.coinChange)
    }

    @Test
    fun aSecondAnswerAndAnAnswerAfterTheTimeAreRefused() {
        val me = signIn("Minh")
        val host = startMatch(me, stake = 0).host
        val first = await { host.matchState.value?.takeIf { it.currentQuestion == 0 }?.question }
        click("A. ${first.options[0]}")
        click("B. ${first.options[1]}")
        waitFor("Bạn đã trả lời câu này.")
        assertTrue(has("Bạn đã chọn A", substring = true))
        val firstResult = await { host.matchState.value?.lastQuestionResult?.takeIf { it.questionIndex == 0 } }
        assertEquals(listOf(0), firstResult.answers.filter { it.accountId == me.id }.map { it.choice })

        // Nobody answers the second question. A tap once its time is up is refused: here when the
        // countdown has reached zero, else by the server, which has closed the question. The tap has
        // the question's reveal (a few hundred ms) to land in before the next question.
        val second = await { host.matchState.value?.takeIf { it.currentQuestion == 1 } }
        waitFor("CÂU 2/20")
        composeRule.waitUntil(10_000) { System.currentTimeMillis() > second.questionEndsAt + 50 }
        composeRule.onAllNodesWithText("C. ${second.question!!.options[2]}").onFirst().performClick()
        composeRule.waitUntil(20_000) { has("Đã hết thời gian trả lời câu này.") || has("Câu hỏi này đã kết thúc.") }
        val secondResult = await { host.matchState.value?.lastQuestionResult?.takeIf { it.questionIndex == 1 } }
        assertTrue(secondResult.answers.none { it.accountId == me.id })
    }

    @Test
    fun exitingMidMatchForfeitsItThroughTheDialog() {
        val me = signIn("Hoa")
        val host = startMatch(me, stake = 100).host
        waitFor("CÂU 1/20")
        click("THOÁT TRẬN")
        click("HỦY")
        composeRule.waitUntil { !has("Thoát trận đấu?") }
        assertTrue(has("CÂU 1/20") || has("CÂU 2/20"))

        click("THOÁT TRẬN")
        click("XÁC NHẬN")
        waitFor("TẠO PHÒNG")
        val finished = await { host.matchState.value?.takeIf { it.status == RoomStatus.FINISHED } }
        assertEquals(setOf(me.id), finished.forfeitedAccountIds)
        assertEquals("forfeit", finished.reason)
    }

    @Test
    fun afterTheMatchTheAppReturnsToItsRoom() {
        val me = signIn("Tùng")
        val started = startMatch(me, stake = 100)
        val room = started.room
        waitFor("CÂU 1/20")
        // The host leaves mid-match: the app's account wins by forfeit and is listed first.
        started.host.leaveRoom(room.id, started.hostId, null)
        waitFor("KẾT QUẢ")
        waitFor("#1 Tùng (bạn)", substring = true)
        assertTrue(has("bỏ cuộc", substring = true))
        assertEquals(1, count("+170 Coin"))

        click("TIẾP TỤC")
        composeRule.waitUntil(10_000) { !has("KẾT QUẢ") }
        val reopened = client(TestAccount("Khách")).roomByCode(room.code)!!
        assertEquals(RoomStatus.WAITING, reopened.status)
        assertEquals(listOf(me.id), reopened.players.map { it.accountId })
        assertFalse(has("TIẾP TỤC"))
    }

    /** A waiting room watched after a finished match shows as not started, without that match. */
    @Test
    fun aWaitingRoomWatchedAfterAFinishedMatchShowsNotStarted() {
        val me = signIn("Quân")
        val started = startMatch(me, stake = 0)
        waitFor("CÂU 1/20")
        started.host.leaveRoom(started.room.id, started.hostId, null)
        waitFor("KẾT QUẢ")
        click("‹ QUAY LẠI")
        val otherHost = TestAccount("Chủ mới")
        val waiting = client(otherHost).createRoom(RoomVisibility.PUBLIC, 0, RoomPlayer(otherHost.id, otherHost.displayName), 2)
        click("VÀO PHÒNG BẰNG MÃ")
        composeRule.onNode(hasSetTextAction()).performTextInput(waiting.code)
        click("TÌM PHÒNG")
        click("XEM TRẬN")
        waitFor("Trận đấu chưa bắt đầu.")
        assertFalse(has("Chủ phòng", substring = true))
    }

    /** SPECTATOR and SPECTATOR_RESULTS, entered by JOIN's code and ROLE_SELECTION's watch. */
    @Test
    fun aThirdAccountWatchesTheMatchToItsResults() {
        signIn("Khán giả")
        val hostAccount = TestAccount("Chủ phòng")
        val guestAccount = TestAccount("Khách")
        val host = client(hostAccount)
        val guest = client(guestAccount)
        val room = host.createRoom(RoomVisibility.PUBLIC, 0, RoomPlayer(hostAccount.id, hostAccount.displayName), 2)
        guest.joinRoom(room.code, RoomPlayer(guestAccount.id, guestAccount.displayName))
        guest.setPlayerReady(room.id, guestAccount.id, true)
        click("VÀO PHÒNG BẰNG MÃ")
        composeRule.onNode(hasSetTextAction()).performTextInput(room.code)
        click("TÌM PHÒNG")
        click("XEM TRẬN")
        waitFor("Trận đấu chưa bắt đầu.")

        // Both players answer at once, each their own option, so the match runs quickly to its end.
        listOf(host to 0, guest to 1).forEach { (player, choice) ->
            background.launch {
                player.matchState.filterNotNull().filter { it.status == RoomStatus.PLAYING && it.question != null }
                    .distinctUntilChangedBy { it.currentQuestion }
                    .collect { runCatching { player.submitMatchAnswer(it.matchId, it.currentQuestion, choice) } }
            }
        }
        composeRule.waitUntil(10_000) { host.roomSnapshots.value[room.id]?.canStart == true }
        host.startRealtimeMatch(room.id, hostAccount.id)
        waitFor("Trận đấu đang diễn ra.")
        assertTrue(has("/20 · còn", substring = true))
        composeRule.waitUntil(60_000) { has("KẾT QUẢ TRẬN ĐẤU") }
        val finished = await { host.matchState.value?.takeIf { it.status == RoomStatus.FINISHED } }
        val (first, second) = finished.players
        waitFor("#1 ${first.displayName}: ${first.score} điểm")
        assertTrue(has("#2 ${second.displayName}: ${second.score} điểm"))
        assertTrue(has("Trận đấu đã kết thúc."))
        assertTrue(has("ĐÃ XONG", substring = true))
    }

    /** Signs the app in from LOGIN with a fresh Google account; HOME shows it. */
    private fun signIn(name: String): Me {
        val email = "${UUID.randomUUID()}@renbebex.test"
        System.setProperty(ShadowCredentialManager.PROPERTY, "$name <$email>")
        click("Nhận quà")
        click("ĐĂNG NHẬP", substring = true)
        click("Tiếp tục với Google")
        waitFor("TẠO PHÒNG")
        val id = ShadowCredentialManager.subjectFor(email)
        return Me(id, name, unsignedJwt("user_id" to id, "sub" to id, "name" to name, "email" to email))
    }

    /**
     * A fresh host opens a 2-seat room with [stake]; once the app is online its account takes the
     * other seat, gets ready, and the host starts the match.
     */
    private fun startMatch(me: Me, stake: Long): Started {
        val hostAccount = TestAccount("Chủ phòng")
        val host = client(hostAccount)
        composeRule.waitUntil(20_000) { host.onlineInvitees().any { it.accountId == me.id } }
        val room = host.createRoom(RoomVisibility.PRIVATE, stake, RoomPlayer(hostAccount.id, hostAccount.displayName), 2)
        val seat = SocketGameRepository().apply { registerPresence(me.id, me.name, null, me.token) }
        seat.joinRoom(room.code, RoomPlayer(me.id, me.name))
        seat.setPlayerReady(room.id, me.id, true)
        composeRule.waitUntil(10_000) { host.roomSnapshots.value[room.id]?.canStart == true }
        host.startRealtimeMatch(room.id, hostAccount.id)
        return Started(host, hostAccount.id, room)
    }

    private fun client(account: TestAccount) = SocketGameRepository().apply {
        registerPresence(account.id, account.displayName, null, account.idToken)
    }

    private fun count(text: String, substring: Boolean = false) =
        composeRule.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().size

    private fun has(text: String, substring: Boolean = false) = count(text, substring) > 0

    private fun waitFor(text: String, substring: Boolean = false) =
        composeRule.waitUntil(20_000) { has(text, substring) }

    private fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        // Scrolled into view first where the page scrolls (dialogs do not).
        composeRule.onAllNodesWithText(text, substring = substring).onFirst()
            .apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Waits, letting the app run, until [read] gives a value. */
    private fun <T : Any> await(read: () -> T?): T {
        var value: T? = null
        composeRule.waitUntil(20_000) { read()?.also { value = it } != null }
        return value!!
    }
}
