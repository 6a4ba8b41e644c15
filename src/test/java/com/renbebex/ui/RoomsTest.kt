package com.renbebex.ui

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.renbebex.data.GameRoom
import com.renbebex.data.RoomPlayer
import com.renbebex.data.RoomStatus
import com.renbebex.data.RoomVisibility
import com.renbebex.data.SocketGameRepository
import com.renbebex.testing.GameServerStub
import com.renbebex.testing.MusicServiceHost
import com.renbebex.testing.ShadowCredentialManager
import com.renbebex.testing.TestAccount
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The rooms through the app, signed in with a fresh Google account, against the stand-in; the other
 * player of each test is a fresh account driven through its own SocketGameRepository.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCredentialManager::class])
class RoomsTest {
    @get:Rule(order = 0)
    val server = GameServerStub

    @get:Rule(order = 1)
    val musicService = MusicServiceHost()

    /**
     * The app's coroutines resume on the main thread, as on a device: the default unconfined test
     * dispatcher would resume them on the IO thread that answered.
     */
    @get:Rule(order = 2)
    val composeRule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val suffix = System.nanoTime().toString().takeLast(6)

    @After
    fun removeDeviceAccount() {
        System.clearProperty(ShadowCredentialManager.PROPERTY)
    }

    @Test
    fun hostCreatesAStakedRoomInvitesChangesTheSeatsAndStarts() {
        val appId = signIn("Hà $suffix")
        val (guest, guestRepository) = otherPlayer("Bình $suffix")
        tap("TẠO PHÒNG")
        // A stake above the balance is refused before the server is asked.
        tap("2000 Coin")
        tap("TẠO PHÒNG")
        waitForText("Số dư 1000 Coin không đủ để tạo phòng cược 2000 Coin.")
        tap("500 Coin")
        tap("3 người")
        tap("RIÊNG TƯ")
        tap("TẠO PHÒNG")
        waitForText("Người chơi: 1/3 · Cược: 500 Coin")

        // An online player is invited into a free seat and accepts it.
        waitUntil { guestRepository.onlineInvitees().any { it.accountId == appId } }
        composeRule.onAllNodesWithText("MỜI")[0].performSemanticsAction(SemanticsActions.OnClick)
        tap(guest.displayName)
        waitForText("Đã gửi lời mời đến ${guest.displayName}.")
        waitUntil { guestRepository.incomingRoomInvite.value != null }
        val invite = guestRepository.incomingRoomInvite.value!!
        tap("SAO CHÉP")
        val clipboard = composeRule.activity.getSystemService(ClipboardManager::class.java)!!
        waitUntil { clipboard.primaryClip?.getItemAt(0)?.text?.toString() == invite.roomCode }
        val room = guestRepository.respondToRoomInvite(invite, true, RoomPlayer(guest.id, guest.displayName))!!
        guestRepository.setPlayerReady(room.id, guest.id, true)
        waitForText("Người chơi: 2/3 · Cược: 500 Coin")
        waitUntil { composeRule.onAllNodesWithText("Sẵn sàng").fetchSemanticsNodes().size == 2 }

        // Three seats need three players; the host's two seats let the match start.
        composeRule.onNodeWithText(START).assertIsNotEnabled()
        tap("ĐỔI SỐ GHẾ (3)")
        tap("2 người chơi")
        waitForText("Người chơi: 2/2 · Cược: 500 Coin")
        composeRule.onNodeWithText(START).assertIsEnabled()
        tap(START)
        waitUntil { guestRepository.roomSnapshots.value[room.id]?.status?.let { it != RoomStatus.WAITING } == true }
    }

    @Test
    fun guestJoinsByCodeAndFromThePublicListReadiesAndLeaves() {
        val appId = signIn("Giang $suffix")
        val (host, hostRepository) = otherPlayer("Khoa $suffix")
        val staked = hostRepository.createRoom(RoomVisibility.PUBLIC, 100, RoomPlayer(host.id, host.displayName), 12)
        waitUntil { hostRepository.onlineInvitees().any { it.accountId == appId } }

        tap("VÀO PHÒNG BẰNG MÃ")
        composeRule.onNode(hasSetTextAction()).performTextInput("000000")
        tap("TÌM PHÒNG")
        waitForText("Không tìm thấy phòng có mã 000000.")
        composeRule.onNode(hasSetTextAction()).performTextClearance()
        composeRule.onNode(hasSetTextAction()).performTextInput(staked.code)
        tap("TÌM PHÒNG")
        // A staked room asks for the stake to be confirmed.
        waitForText("XÁC NHẬN VÀO PHÒNG")
        tap("VÀO PHÒNG")
        waitForText("PHÒNG CHỜ")
        tap("SẴN SÀNG")
        waitUntil { playerIn(hostRepository, staked, appId)?.isReady == true }
        waitForText("HỦY SẴN SÀNG")

        tap("${host.displayName} · Chủ phòng")
        waitForText("HỒ SƠ NGƯỜI CHƠI")
        composeRule.onNodeWithText("Chủ phòng").assertExists()
        tap("‹ QUAY LẠI")
        tap("RỜI PHÒNG")
        // Leaving goes back to the page the room was opened from.
        waitForText("TÌM PHÒNG")
        waitUntil { hostRepository.roomSnapshots.value[staked.id]?.players?.none { it.accountId == appId } == true }

        val free = hostRepository.createRoom(RoomVisibility.PUBLIC, 0, RoomPlayer(host.id, host.displayName), 12)
        tap("‹ QUAY LẠI")
        tap("XEM PHÒNG CÔNG KHAI")
        tap("Mã ${free.code}", substring = true)
        // A free room offers to play or watch.
        waitForText("CHỌN VAI TRÒ")
        tap("CHƠI")
        waitForText("PHÒNG CHỜ")
        waitUntil { playerIn(hostRepository, free, appId) != null }
    }

    @Test
    fun randomJoinSeatsThePlayerInAPublicRoom() {
        val name = "Lam $suffix"
        val appId = signIn(name)
        val (host, hostRepository) = otherPlayer("Mai $suffix")
        hostRepository.createRoom(RoomVisibility.PUBLIC, 0, RoomPlayer(host.id, host.displayName), 12)
        waitUntil { hostRepository.onlineInvitees().any { it.accountId == appId } }

        tap("XEM PHÒNG CÔNG KHAI")
        tap("VÀO PHÒNG NGẪU NHIÊN")
        waitForText("PHÒNG CHỜ")
        waitForText(name)
        composeRule.onNodeWithText("SẴN SÀNG").assertExists()
    }

    @Test
    fun incomingInvitesLapsedDeclinedAndAcceptedThenTheLobbyChats() {
        val name = "Chi $suffix"
        val appId = signIn(name)
        val (host, hostRepository) = otherPlayer("Dũng $suffix")
        val room = hostRepository.createRoom(RoomVisibility.PRIVATE, 0, RoomPlayer(host.id, host.displayName), 12)
        waitUntil { hostRepository.onlineInvitees().any { it.accountId == appId } }

        // An invite the server no longer holds is refused on accepting, then declined and closed.
        hostRepository.inviteToRoom(room.id, 5, appId)
        waitForText("Lời mời vào phòng")
        hostRepository.updateRoomCapacity(room.id, host.id, 3)
        tap("CHẤP NHẬN")
        waitForText("Lời mời đã hết hạn hoặc không còn hiệu lực.")
        waitUntil { composeRule.onAllNodesWithText("Lời mời vào phòng").fetchSemanticsNodes().isEmpty() }

        hostRepository.inviteToRoom(room.id, 1, appId)
        waitForText("Lời mời vào phòng")
        tap("TỪ CHỐI")
        waitUntil { hostRepository.roomInviteStatus.value == "$name đã từ chối lời mời." }
        waitUntil { composeRule.onAllNodesWithText("Lời mời vào phòng").fetchSemanticsNodes().isEmpty() }

        hostRepository.inviteToRoom(room.id, 2, appId)
        waitForText("Lời mời vào phòng")
        tap("CHẤP NHẬN")
        waitForText("Người chơi: 2/3 · Cược: 0 Coin")
        waitUntil { playerIn(hostRepository, room, appId)?.seatIndex == 2 }

        composeRule.onNode(hasSetTextAction()).performTextInput("Xin chào cả phòng")
        tap("GỬI")
        waitUntil {
            hostRepository.roomChatMessages.value[room.id].orEmpty()
                .any { it.accountId == appId && it.message == "Xin chào cả phòng" }
        }
        hostRepository.sendRoomChat(room.id, "Chào $name", host.idToken)
        waitForText("Chào $name")
    }

    /** Signs the app in with a fresh Google account; returns its account id. */
    private fun signIn(name: String): String {
        val email = "room.${System.nanoTime()}@example.com"
        System.setProperty(ShadowCredentialManager.PROPERTY, "$name <$email>")
        tap("Nhận quà")
        tap("ĐĂNG NHẬP", substring = true)
        tap("Tiếp tục với Google")
        waitForText("1000 Coin")
        return ShadowCredentialManager.subjectFor(email)
    }

    /** A fresh account online through its own repository, as the other player's device. */
    private fun otherPlayer(name: String): Pair<TestAccount, SocketGameRepository> {
        val account = TestAccount(name)
        val repository = SocketGameRepository()
        repository.registerPresence(account.id, account.displayName, null, account.idToken)
        return account to repository
    }

    private fun playerIn(repository: SocketGameRepository, room: GameRoom, accountId: String) =
        repository.roomSnapshots.value[room.id]?.players?.firstOrNull { it.accountId == accountId }

    /** Clicks the node with this text once it shows enabled, wherever the page has scrolled. */
    private fun tap(text: String, substring: Boolean = false) {
        waitUntil { composeRule.onAllNodes(hasText(text, substring) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNode(hasText(text, substring) and isEnabled()).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun waitForText(text: String, substring: Boolean = false) = waitUntil {
        composeRule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for what the stand-in or the app does, running what the app posted to the main thread. */
    private fun waitUntil(condition: () -> Boolean) = composeRule.waitUntil(30_000) {
        composeRule.waitForIdle()
        runCatching(condition).getOrDefault(false)
    }

    private companion object {
        const val START = "BẮT ĐẦU TRẬN · 20 CÂU"
    }
}
