/*
 * Runs Robolectric end-to-end tests of direct messages, the profile screen, the leaderboard and
 * match history through MainActivity, against GameServerStub. Extra SocketGameRepository clients
 * act as other players or as the app's own account from a second connection, sending messages,
 * registering presence, playing matches or syncing history on the stub. The rules start the
 * server, then set the Google account property, then launch the activity, so the account exists
 * before sign-in. A per-instance suffix keeps the names and emails of one test apart from data
 * other tests left on the shared server. The helpers wait on the unmerged semantics tree and let
 * the app's coroutines run while they poll.
 */
package com.renbebex.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.MatchHistoryStore
import com.renbebex.data.MatchSummary
import com.renbebex.data.RoomPlayer
import com.renbebex.data.RoomVisibility
import com.renbebex.data.ServerMatchHistoryRepository
import com.renbebex.data.SocketGameRepository
import com.renbebex.testing.GameServerStub
import com.renbebex.testing.MusicServiceHost
import com.renbebex.testing.ShadowCredentialManager
import com.renbebex.testing.TestAccount
import com.renbebex.testing.unsignedJwt
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MESSAGES, PROFILE, RANK and MATCH_HISTORY through the app, with a second account driven beside it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCredentialManager::class])
class MessagesRankProfileHistoryTest {
    /**
     * Uses eight characters of a UUID, enough to make search and leaderboard matches specific to
     * this test.
     */
    private val suffix = UUID.randomUUID().toString().take(8)
    private val myName = "An $suffix"
    private val myEmail = "an-$suffix@renbebex.test"
    /**
     * Derives the id the same way the shadow does at sign-in, so peers can address the app's
     * account before it signs in.
     */
    private val myId = ShadowCredentialManager.subjectFor(myEmail)

    @get:Rule(order = 0)
    val server = GameServerStub

    @get:Rule(order = 1)
    val musicService = MusicServiceHost()

    /**
     * before() runs ahead of the order-2 compose rule, so the property is set when the activity
     * launches.
     */
    @get:Rule(order = 1)
    val googleAccount = object : ExternalResource() {
        override fun before() {
            System.setProperty(ShadowCredentialManager.PROPERTY, "$myName <$myEmail>")
        }

        override fun after() {
            System.clearProperty(ShadowCredentialManager.PROPERTY)
        }
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /** Another player, on its own connection to the stand-in. */
    private inner class Peer(name: String) {
        val account = TestAccount("$name $suffix")
        val repository = SocketGameRepository()
        // apply returns the Peer itself, so registration can be chained onto the constructor.
        fun register() = apply { repository.registerPrivateChatAccount(account.id, account.displayName, null, account.idToken) }
        // Each message gets a fresh UUID as its last argument.
        fun send(text: String) = repository.sendDirectMessage(myId, text, account.idToken, UUID.randomUUID().toString())
    }

    /**
     * The unmerged tree finds text inside nodes that merge their children's semantics.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false, timeoutMillis: Long = 20_000) =
        compose.waitUntil(timeoutMillis) { shown(text, substring) }

    /** Waits for something outside the screen, letting the app's coroutines run meanwhile. */
    private fun awaitTrue(condition: () -> Boolean) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        condition()
    }

    /** Brings the node into view first when it sits in a scrolling page. */
    private fun click(text: String) =
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    private fun signIn() {
        waitFor("Nhận quà")
        click("Nhận quà")
        compose.onNodeWithText("ĐĂNG NHẬP", substring = true).performClick()
        waitFor("Tiếp tục với Google")
        click("Tiếp tục với Google")
        // "TIN NHẮN" on the home screen marks sign-in as finished.
        waitFor("TIN NHẮN")
    }

    /** Waits until the stand-in knows the app's account (presence registered). */
    private fun awaitRegistered(peer: Peer) =
        awaitTrue { peer.repository.searchDirectUsers(myName, peer.account.idToken).any { it.accountId == myId } }

    private fun openConversation(peer: Peer) {
        click(peer.account.displayName)
        // Waits for both the send button and the end of loading, so a thread still loading is
        // never read.
        compose.waitUntil(20_000) { shown("GỬI") && !shown("Đang tải tin nhắn...") }
    }

    /** Asks for the older page at the thread's top and waits until it has loaded, the top in view. */
    private fun loadOlderPage() {
        click("Tải tin nhắn cũ hơn")
        // Requires the button to disappear, which happens only when the page loaded was the
        // oldest; the callers rely on that.
        compose.waitUntil(20_000) { !shown("Tải tin nhắn cũ hơn") && !shown("Đang tải tin nhắn...") }
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
    }

    /** Deletes the message [text] for this account through its dialog; it leaves the thread. */
    private fun deleteForMe(text: String) {
        // A long press opens the delete dialog; "XÓA" confirms it.
        compose.onNodeWithText(text).performTouchInput { longClick() }
        waitFor("Xóa tin nhắn?")
        click("XÓA")
        compose.waitUntil(20_000) { !shown(text) && !shown("Xóa tin nhắn?") }
    }

    @Test
    fun searchSendAndReceiveLive() {
        signIn()
        val peer = Peer("Bình").register()
        awaitRegistered(peer)
        click("TIN NHẮN")
        // The suffix finds the peer (the searching account itself is never listed).
        compose.onNode(hasSetTextAction()).performTextInput(suffix)
        click("TÌM")
        waitFor(peer.account.displayName)
        openConversation(peer)
        compose.onNode(hasSetTextAction()).performTextInput("Chào Bình")
        click("GỬI")
        // Checks through the peer's repository that the message arrived with the app's account as
        // sender.
        awaitTrue { peer.repository.directMessages.value.any { it.message == "Chào Bình" && it.senderAccountId == myId } }
        peer.send("Chào An, chơi một ván không?")
        waitFor("Chào An, chơi một ván không?")
        waitFor("Hôm nay")
    }

    @Test
    fun conversationPagesUnreadDividerDeleteForMeAndBlankRefused() {
        signIn()
        val peer = Peer("Cường").register()
        awaitRegistered(peer)
        (1..205).forEach { peer.send("tin $it") }
        click("TIN NHẮN")
        // The badge counts all 205 unread messages.
        waitFor("205 mới")
        openConversation(peer)
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        waitFor("Tin nhắn chưa đọc")
        waitFor("Hôm nay")
        // 205 messages: the newest page holds 200, so an older page is offered; it is the last one.
        loadOlderPage()
        waitFor("tin 1")
        // Scrolls back toward the newest messages so "tin 205" is composed before its long press.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(204)

        deleteForMe("tin 205")
        // Deleted for this account only: the sender still has it.
        val theirs = peer.repository.loadDirectConversation(myId, peer.account.idToken).messages
        assertTrue(theirs.any { it.message == "tin 205" })

        // Whitespace-only text is refused with a validation message rather than sent.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        click("GỬI")
        waitFor("Tin nhắn không được để trống.")

        // Opened again, nothing is unread any more.
        click("‹ QUAY LẠI")
        waitFor("Tên hoặc email người chơi")
        // The unread badge is gone once the conversation has been opened.
        assertFalse(shown("205 mới"))
        openConversation(peer)
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        waitFor("tin 1")
        // No unread divider is shown on the second opening.
        assertFalse(shown("Tin nhắn chưa đọc"))
    }

    /** More messages than the repository keeps (500): the conversation's own pages bring the oldest back. */
    @Test
    fun olderPagesBeyondTheRepositorysMessagesShowAndDeleteForMe() {
        signIn()
        val peer = Peer("Đức").register()
        awaitRegistered(peer)
        (1..520).forEach { peer.send("d $it") }
        click("TIN NHẮN")
        openConversation(peer)
        // The newest message is visible right after opening, before any scrolling.
        compose.onNodeWithText("d 520").assertIsDisplayed()
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        loadOlderPage()
        waitFor("d 1")
        // A message of a loaded page leaves the thread once deleted for me.
        deleteForMe("d 1")
    }

    @Test
    fun profileShowsAccountDocumentsAndSignsOut() {
        signIn()
        click("HỒ SƠ")
        waitFor("Phương thức đăng nhập")
        waitFor(myName)
        waitFor(myEmail)
        waitFor("Nhạc nền")
        // Opens each document page in turn, checks a phrase from its text, and returns to the
        // profile.
        for ((button, text) in listOf(
            "ĐIỀU KHOẢN DỊCH VỤ" to "không gian lận",
            "CHÍNH SÁCH QUYỀN RIÊNG TƯ" to "chặn tin nhắn từ người lạ",
            "LIÊN HỆ HỖ TRỢ" to "hotro@renbebex.example",
        )) {
            click(button)
            waitFor(text, substring = true)
            click("‹ QUAY LẠI")
            waitFor("Phương thức đăng nhập")
        }
        click("ĐĂNG XUẤT")
        waitFor("Xác nhận đăng xuất")
        click("XÁC NHẬN")
        // The login button again shows the account is signed out.
        waitFor("ĐĂNG NHẬP", substring = true)
    }

    /**
     * Matches the toggleable node that sits beside the "Nhận tin nhắn từ người lạ" label.
     */
    private val privacySwitch = isToggleable() and hasAnySibling(hasText("Nhận tin nhắn từ người lạ"))

    @Test
    fun messagePrivacySwitchIsKeptAndRefusesStrangers() {
        signIn()
        val stranger = Peer("Dũng").register()
        awaitRegistered(stranger)
        click("HỒ SƠ")
        waitFor("Nhận tin nhắn từ người lạ")
        val preferences = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("renbebex_preferences", Context.MODE_PRIVATE)
        // Leaving the screen cancels an update in flight, here while the token is fetched: the
        // setting shown is kept, no error shows and the switch is enabled again.
        val authRepository = FirebaseGoogleAuthRepository(compose.activity)
        val accepting = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val updating = mutableStateOf(true)
        val update = PrivacyUpdateAction(
            authRepository, mutableStateOf(authRepository.currentAccount()), stranger.repository, false,
            preferences, accepting, true, error, updating,
        )
        // UNDISPATCHED runs update() on this thread until it first suspends, then cancel() stops
        // it mid-flight; runBlocking returns once the cancelled job ends.
        runBlocking { launch(start = CoroutineStart.UNDISPATCHED) { update() }.cancel() }
        // After cancellation: accepting is still false, no error is set, and updating is cleared.
        assertEquals(listOf(false, null, false), listOf(accepting.value, error.value, updating.value))
        // Strangers are accepted at first; the click turns that off.
        compose.onNode(privacySwitch).assertIsOn().performClick()
        // Kept once the server answered.
        awaitTrue { !preferences.getBoolean("accept_stranger_messages", true) }
        // The stranger's send fails; its error text carries the server's refusal.
        val refused = runCatching { stranger.send("Xin chào") }.exceptionOrNull()
        assertTrue(refused?.message.orEmpty().contains("không nhận tin nhắn từ người lạ"))

        compose.activityRule.scenario.recreate()
        waitFor("TIN NHẮN")
        click("HỒ SƠ")
        waitFor("Nhận tin nhắn từ người lạ")
        // The switch stays off after the activity is recreated.
        compose.onNode(privacySwitch).assertIsOff()
    }

    /**
     * Records one won match for winner on the server through the legacy-history sync, with a
     * unique id on each call.
     */
    private fun winMatch(winner: TestAccount, playedAt: Long) = ServerMatchHistoryRepository().syncLegacyHistory(
        winner.id, winner.displayName, null,
        listOf(MatchSummary("win-${UUID.randomUUID()}", "Phòng thử", 500, playedAtEpochMillis = playedAt,
            winnerAccountId = winner.id, winnerDisplayName = winner.displayName, playerRank = 1)),
    )

    private val loadingRank = "Đang tải bảng xếp hạng..."

    @Test
    fun leaderboardPerPeriod() {
        val today = TestAccount("Thắng Nay $suffix")
        val longAgo = TestAccount("Thắng Xưa $suffix")
        winMatch(today, System.currentTimeMillis())
        // The Long literal matters: 40 × 24 × 60 × 60 × 1000 = 3,456,000,000 ms, more than
        // Int.MAX_VALUE (2,147,483,647).
        winMatch(longAgo, System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000)
        signIn()
        click("BẢNG XẾP HẠNG")
        // Before any period is chosen, both winners appear.
        waitFor(longAgo.displayName)
        waitFor(today.displayName)
        for (period in listOf(RankPeriod.DAY, RankPeriod.WEEK, RankPeriod.MONTH)) {
            click(period.label)
            waitFor(period.description)
            // In each of the day, week and month views, only the match from today counts.
            compose.waitUntil(20_000) { !shown(loadingRank) && shown(today.displayName) && !shown(longAgo.displayName) }
        }
    }

    @Test
    fun matchHistoryAfterPlayedMatchWithLocalHistorySynced() {
        // A 2-seat match played on the stand-in by this account (its own connection) and an
        // opponent who leaves mid-match, before the app signs in.
        val opponent = TestAccount("Em $suffix")
        // An unsigned token carrying the app account's id, name and email lets a second connection
        // act as that account.
        val myToken = unsignedJwt("user_id" to myId, "sub" to myId, "name" to myName, "email" to myEmail)
        val mine = SocketGameRepository().apply { registerPresence(myId, myName, null, myToken) }
        val theirs = SocketGameRepository().apply { registerPresence(opponent.id, opponent.displayName, null, opponent.idToken) }
        // A private room with 2 seats and stake 0, hosted by the app's account.
        val room = mine.createRoom(RoomVisibility.PRIVATE, 0, RoomPlayer(myId, myName, isHost = true), 2)
        theirs.joinRoom(room.code, RoomPlayer(opponent.id, opponent.displayName))
        theirs.setPlayerReady(room.id, opponent.id, true)
        mine.startRealtimeMatch(room.id, myId)
        // The opponent leaves first, mid-match, then the app's account leaves too.
        theirs.leaveRoom(room.id, opponent.id, null)
        mine.leaveRoom(room.id, myId, null)

        signIn()
        // A match this device kept while the server never heard of it.
        val local = MatchSummary("local-$suffix", "Phòng luyện tập $suffix", 7000, playedAtEpochMillis = 1_700_000_000_000)
        // Saved after sign-in and before the history screen opens, so opening it finds the entry.
        MatchHistoryStore(ApplicationProvider.getApplicationContext()).save(myId, listOf(local))
        click("LỊCH SỬ TRẬN ĐẤU")
        waitFor(room.name)
        waitFor(local.roomName)
        waitFor("Người thắng: $myName")
        waitFor("#1 $myName")
        waitFor("#2 ${opponent.displayName}")
        // The server now holds the local match, so opening history uploaded it.
        assertTrue(ServerMatchHistoryRepository().matchHistory(myId).any { it.id == local.id })
    }

    /** Pauses the stand-in (the test JVM started it), so the app's calls get no answer. */
    private fun <T> withServerPaused(block: () -> T): T {
        val node = ProcessHandle.current().descendants()
            .filter { it.info().commandLine().orElse("").contains("server.js") }
            .findFirst().orElseThrow()
        // SIGSTOP freezes the server without closing its sockets, so calls hang instead of failing
        // at once. waitFor lets the kill command finish first.
        ProcessBuilder("kill", "-STOP", node.pid().toString()).start().waitFor()
        try {
            return block()
        } finally {
            // Resuming in finally keeps the server running for later tests even if the block
            // throws.
            ProcessBuilder("kill", "-CONT", node.pid().toString()).start().waitFor()
        }
    }

    @Test
    fun rankAndHistoryShowLocalDataWhenServerDoesNotAnswer() {
        val winner = TestAccount("Vô Địch $suffix")
        winMatch(winner, System.currentTimeMillis())
        signIn()
        click("BẢNG XẾP HẠNG")
        // The first load happens while the server answers, so the app has leaderboard data to fall
        // back on.
        compose.waitUntil(20_000) { !shown(loadingRank) && shown(winner.displayName) }
        click("‹ QUAY LẠI")
        val local = MatchSummary("offline-$suffix", "Phòng ngoại tuyến $suffix", 4200)
        MatchHistoryStore(ApplicationProvider.getApplicationContext()).save(myId, listOf(local))
        withServerPaused {
            click("BẢNG XẾP HẠNG")
            // The winner shows within 2 seconds although the server is frozen, so the earlier data
            // is shown while the request hangs.
            waitFor(winner.displayName, timeoutMillis = 2_000)
            waitFor("Không tải được bảng xếp hạng", timeoutMillis = 30_000)
            // The earlier entries stay on screen after the error appears.
            assertTrue(shown(winner.displayName))
            click("‹ QUAY LẠI")
            click("LỊCH SỬ TRẬN ĐẤU")
            waitFor("Không kết nối được máy chủ lịch sử", timeoutMillis = 30_000)
            // Local history is listed beside the connection error.
            waitFor(local.roomName)
        }
    }
}
