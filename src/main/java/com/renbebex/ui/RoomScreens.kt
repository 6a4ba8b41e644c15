/*
 * Renders the room pages (create, join by code, public list, staked-join confirmation, role
 * choice), the invite dialog and small shared widgets. The pages do not navigate by themselves:
 * they write choices into MutableState holders shared with the caller, and the suspend actions
 * they launch (createRoom, onFind, onJoin, onPlay, openRoom) set the page. The create, join,
 * confirm and role pages each keep a local busy flag that disables their main button while the
 * launched action runs, then clear it once the action returns. openRoomAction turns openRoom into
 * a click callback whose failures become snackbar messages.
 */
package com.renbebex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.GameRoom
import com.renbebex.data.IncomingRoomInvite
import com.renbebex.data.RoomStatus
import com.renbebex.data.RoomVisibility
import com.renbebex.data.ServerCoinWalletRepository
import com.renbebex.data.SocketGameRepository
import com.renbebex.data.SpectatorMatchSnapshot
import com.renbebex.ui.theme.Cyan
import com.renbebex.ui.theme.Gold
import com.renbebex.ui.theme.Navy
import com.renbebex.ui.theme.NavyElevated
import com.renbebex.ui.theme.TextMuted
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The stakes and seat counts that SocketGameRepository.createRoom accepts. */
private val ROOM_STAKES = listOf(0, 100, 200, 500, 1_000, 2_000, 5_000)
internal val ROOM_SEATS = listOf(2, 3, 12)

/**
 * CREATE: visibility, stake and seats, then createRoom (the balance checked for a staked room),
 * which opens the lobby; leaving it comes back here.
 */
@Composable
internal fun CreateRoomPage(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    walletRepository: ServerCoinWalletRepository,
    repository: SocketGameRepository,
    account: MutableState<AuthenticatedAccount?>,
    stake: MutableIntState,
    walletBalance: MutableState<Long>,
    isPublic: MutableState<Boolean>,
    maximumPlayers: MutableIntState,
    room: MutableState<GameRoom?>,
    refreshRooms: MutableIntState,
    page: MutableState<Page>,
    roomReturnPage: MutableState<Page?>,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    // While true, TẠO PHÒNG is disabled, so a second tap cannot start a second creation while
    // createRoom is still running.
    var creating by remember { mutableStateOf(false) }
    PageFrame(title = "TẠO PHÒNG MỚI", onBack = onBack, onRefresh = onRefresh) {
        CardBlock {
            Text("Số dư: ${walletBalance.value} Coin", color = Gold, fontWeight = FontWeight.Bold)
            Text("Chế độ", color = TextMuted, fontSize = 13.sp)
            // Choices marks as selected the chip whose value equals isPublic, and a tap writes the
            // new value straight into the shared state, so the choice survives recomposition and
            // leaving the page.
            Choices(listOf("CÔNG KHAI" to true, "RIÊNG TƯ" to false), isPublic.value) { isPublic.value = it }
            Text("Mức cược mỗi người", color = TextMuted, fontSize = 13.sp)
            // Each stake becomes a label such as 500 becoming "500 Coin". If stake holds a value
            // that is not in ROOM_STAKES, no chip matches it and none is shown selected.
            Choices(ROOM_STAKES.map { "$it Coin" to it }, stake.intValue) { stake.intValue = it }
            Text("Số ghế", color = TextMuted, fontSize = 13.sp)
            Choices(ROOM_SEATS.map { "$it người" to it }, maximumPlayers.intValue) { maximumPlayers.intValue = it }
        }
        // The button reads creating, so it re-enables only after the coroutine below clears the
        // flag.
        PrimaryButton("TẠO PHÒNG", enabled = !creating) {
            creating = true
            // Set before the launch, so the value is in place by the time createRoom opens the
            // lobby. leaveLobby later reads it to return here and then clears it.
            roomReturnPage.value = Page.CREATE
            scope.launch {
                createRoom(
                    walletRepository, account, stake, walletBalance, scope, snackbar, repository, isPublic,
                    maximumPlayers, room, refreshRooms, page,
                )
                // Runs in the launched coroutine only after createRoom returns.
                creating = false
            }
        }
    }
}

/** JOIN: the code as typed, looked up by joinRoomByCode, which opens what the room calls for. */
@Composable
internal fun JoinRoomPage(
    joinCode: MutableState<String>,
    onFind: suspend () -> Unit,
    scope: CoroutineScope,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Disables TÌM PHÒNG until onFind returns.
    var finding by remember { mutableStateOf(false) }
    PageFrame(title = "VÀO PHÒNG BẰNG MÃ", onBack = onBack, onRefresh = onRefresh) {
        // The field writes every edit into joinCode unchanged; nothing here trims or validates the
        // code.
        OutlinedTextField(
            value = joinCode.value,
            onValueChange = { joinCode.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Mã phòng") },
            singleLine = true,
        )
        PrimaryButton("TÌM PHÒNG", enabled = !finding) {
            finding = true
            scope.launch {
                // onFind is a suspend function, so finding stays true for the whole lookup,
                // including any page change it makes.
                onFind()
                finding = false
            }
        }
    }
}

/**
 * PUBLIC: the public rooms, loaded again on each refresh and ordered by players; a room opens
 * through openRoom, and a random one is joined by JoinRandomRoomAction.
 */
@Composable
internal fun PublicRoomsPage(
    repository: SocketGameRepository,
    refreshKey: Int,
    onOpen: (GameRoom) -> Unit,
    onJoinRandom: () -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    var rooms by remember { mutableStateOf<List<GameRoom>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Keyed on refreshKey: each new key cancels a load still running and starts another. The
    // CancellationException is rethrown so that a cancelled load never sets loadError.
    LaunchedEffect(refreshKey) {
        try {
            // The list is fetched on the IO dispatcher and ordered with RoomPlayerCountComparator.
            // After a failed reload the previous rooms stay in place, because only loadError
            // changes.
            rooms = withContext(Dispatchers.IO) { loadPublicRooms(repository) }.sortedWith(RoomPlayerCountComparator())
            loadError = null
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            loadError = error.message ?: "Không tải được danh sách phòng."
        }
    }
    PageFrame(title = "PHÒNG CÔNG KHAI", onBack = onBack, onRefresh = onRefresh) {
        PrimaryButton("VÀO PHÒNG NGẪU NHIÊN", onClick = onJoinRandom)
        // The notice shows above whatever list is still held, so a failed refresh can appear
        // together with older rooms.
        loadError?.let { OfflineNotice("Không tải được phòng", it) }
        val shown = rooms
        // Four cases. No list and no error means the first load is running, so a spinner shows. No
        // list with an error shows the empty card under the notice. An empty list also shows the
        // empty card. Otherwise each room becomes a clickable card.
        when {
            shown == null && loadError == null -> LoadingState("Đang tải phòng...")
            shown.isNullOrEmpty() -> Card(
                modifier = Modifier.fillMaxWidth().height(240.dp),
                shape = RoundedCornerShape(26.dp),
                colors = CardDefaults.cardColors(containerColor = NavyElevated),
                content = ComposableSingletons.emptyRoomsCard,
            )
            else -> shown.forEach { room ->
                CardBlock(Modifier.clickable { onOpen(room) }) {
                    // Tapping anywhere on the card passes this room to onOpen; openRoomAction, for
                    // example, is a callback of that shape.
                    RoomSummary(room)
                }
            }
        }
    }
}

/** CONFIRM_JOIN: the pending room's stake against the balance; joining seats the player. */
@Composable
internal fun ConfirmJoinPage(
    pendingRoom: GameRoom?,
    walletBalance: Long,
    walletError: String?,
    onJoin: suspend (GameRoom) -> Unit,
    scope: CoroutineScope,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Disables VÀO PHÒNG until onJoin returns.
    var joining by remember { mutableStateOf(false) }
    PageFrame(title = "XÁC NHẬN VÀO PHÒNG", onBack = onBack, onRefresh = onRefresh) {
        // With no pending room, only the notice is drawn and the early return leaves the frame's
        // content, so no join button appears.
        if (pendingRoom == null) {
            Text("Không có phòng nào đang chờ xác nhận.", color = TextMuted)
            return@PageFrame
        }
        CardBlock {
            RoomSummary(pendingRoom)
            Text("Số dư của bạn: $walletBalance Coin", color = Gold)
            // Shows the message that ensureStakeAvailable stores when the balance read fails. It
            // is cleared to null after a successful read.
            walletError?.let { Text(it, color = Gold, fontSize = 13.sp) }
            Text(
                "Tham gia phòng này, bạn đặt cược ${pendingRoom.stakePerPlayer} Coin cho trận đấu.",
                color = TextMuted,
                fontSize = 13.sp,
            )
        }
        PrimaryButton("VÀO PHÒNG", enabled = !joining) {
            joining = true
            scope.launch {
                // Passes the room captured in this composition, even if pendingRoom changes while
                // the join runs.
                onJoin(pendingRoom)
                joining = false
            }
        }
    }
}

/**
 * ROLE_SELECTION: play (a seat in the lobby) or, when onWatch is given, watch the pending room.
 */
@Composable
internal fun RoleSelectionPage(
    pendingRoom: GameRoom?,
    onPlay: suspend (GameRoom) -> Unit,
    scope: CoroutineScope,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onWatch: (() -> Unit)? = null,
) {
    // Disables CHƠI until onPlay returns.
    var joining by remember { mutableStateOf(false) }
    PageFrame(title = "CHỌN VAI TRÒ", onBack = onBack, onRefresh = onRefresh) {
        if (pendingRoom == null) {
            Text("Không có phòng nào đang chọn.", color = TextMuted)
            return@PageFrame
        }
        CardBlock { RoomSummary(pendingRoom) }
        PrimaryButton("CHƠI", enabled = !joining) {
            joining = true
            scope.launch {
                onPlay(pendingRoom)
                joining = false
            }
        }
        // The watch button exists only when the caller supplies onWatch.
        onWatch?.let { ButtonSecondary("XEM TRẬN", it) }
    }
}

/**
 * The incoming room invite, on any page once signed in: accepted into its seat or declined; the
 * answers to the invites this account sent arrive as messages.
 */
@Composable
internal fun IncomingRoomInviteDialog(
    repository: SocketGameRepository,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    onAccept: suspend (IncomingRoomInvite) -> Unit,
) {
    // Both repository flows are collected as Compose state, so a new invite or status recomposes
    // the dialog wherever it is placed.
    val invite by repository.incomingRoomInvite.collectAsState()
    val status by repository.roomInviteStatus.collectAsState()
    // Keyed on status: each change to a non-null value shows one snackbar. Receiving the same text
    // again does not restart the effect, so it is not shown twice.
    LaunchedEffect(status) { status?.let { snackbar.showSnackbar(it) } }
    // With no invite, nothing is drawn.
    val shown = invite ?: return
    // Only the two answers close the invite.
    AlertDialog(
        onDismissRequest = EmptyAction,
        containerColor = NavyElevated,
        title = ComposableSingletons.inviteTitle,
        text = {
            Text(
                "${shown.inviterDisplayName} mời bạn vào ${shown.roomName} (mã ${shown.roomCode}), " +
                    "ghế ${shown.seatIndex + 1}, cược ${shown.stakePerPlayer} Coin.",
            )
        },
        confirmButton = {
            TextButton(onClick = { scope.launch { onAccept(shown) } }, content = ComposableSingletons.acceptTextButtonLabel)
        },
        dismissButton = {
            TextButton(
                onClick = { scope.launch(Dispatchers.IO) { declineRoomInvite(repository, shown) } },
                content = ComposableSingletons.declineTextButtonLabel,
            )
        },
    )
}

/** A room's name, code, players, stake and state, as the room lists and previews show them. */
@Composable
internal fun RoomSummary(room: GameRoom) {
    // Room cards and dialog previews call this inside a CardBlock column, so these lines stack
    // vertically.
    Text(room.name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Text(
        "Mã ${room.code} · ${if (room.visibility == RoomVisibility.PUBLIC) "Công khai" else "Riêng tư"}",
        color = TextMuted,
        fontSize = 13.sp,
    )
    // The player count is shown against maximumPlayers exactly as the room reports it.
    Text("Người chơi: ${room.players.size}/${room.maximumPlayers} · Cược: ${room.stakePerPlayer} Coin", color = Cyan)
    // The notice appears for any status other than WAITING.
    if (room.status != RoomStatus.WAITING) Text("Trận đấu đang diễn ra", color = Gold, fontSize = 13.sp)
}

/**
 * A full-width Cyan button. With enabled false it is drawn disabled and ignores taps, which is how
 * the busy flags above block repeated taps.
 */
@Composable
internal fun PrimaryButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = Cyan, contentColor = Navy),
    ) {
        Text(label, fontWeight = FontWeight.Bold)
    }
}

/**
 * Generic over the option value. Selection is decided by equality against selected, so at most the
 * matching options are highlighted.
 */
@Composable
private fun <T> Choices(options: List<Pair<String, T>>, selected: T, onSelect: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip calls onSelect with its own value; the caller decides what to store.
        options.forEach { (label, value) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}

/** Opens a room from a list or a code, its failures shown as messages. */
internal fun openRoomAction(
    repository: SocketGameRepository,
    scope: CoroutineScope,
    roomReturnPage: MutableState<Page?>,
    pendingRoom: MutableState<GameRoom?>,
    page: MutableState<Page>,
    spectatorSnapshot: MutableState<SpectatorMatchSnapshot?>,
    account: MutableState<AuthenticatedAccount?>,
    walletRepository: ServerCoinWalletRepository,
    authRepository: FirebaseGoogleAuthRepository,
    walletBalance: MutableState<Long>,
    walletError: MutableState<String?>,
    room: MutableState<GameRoom?>,
    snackbar: SnackbarHostState,
    returnPage: Page,
): (GameRoom) -> Unit = { incoming ->
    scope.launch {
        // Each call of the returned lambda launches its own coroutine in scope, so two quick taps
        // can open two rooms at once.
        try {
            openRoom(
                repository, scope, roomReturnPage, pendingRoom, page, spectatorSnapshot, account, walletRepository,
                authRepository, walletBalance, walletError, room, snackbar, incoming, returnPage,
            )
        } catch (error: Exception) {
            // Cancellation is rethrown so that a cancelled scope does not produce an error
            // message. Every other failure, such as a stake above the balance, becomes a snackbar.
            if (error is CancellationException) throw error
            showMessage(scope, snackbar, error.message ?: "Không thể mở phòng.")
        }
    }
}
