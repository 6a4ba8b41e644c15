/*
 * Composes the lobby page and the player profile reached from it. LobbyPage reads the room held in
 * room, replaces it whenever repository.roomSnapshots holds a different copy for the same id, and
 * lays out the room card, the seats from seatsOf, host or ready controls, the chat card and the
 * leave button; the seat-count and invite dialogs sit outside the frame and open from state flags.
 * The chat passes through LobbyChatCard, LobbyChatContent and LobbyChatColumnContent before
 * LobbyChat draws it. Actions run as coroutines in the scope passed in.
 */
package com.renbebex.ui

import android.content.ClipData
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.GameRoom
import com.renbebex.data.OnlineRoomInvitee
import com.renbebex.data.RoomChatMessage
import com.renbebex.data.RoomPlayer
import com.renbebex.data.ServerCoinWalletRepository
import com.renbebex.data.SocketGameRepository
import com.renbebex.ui.theme.Cyan
import com.renbebex.ui.theme.Gold
import com.renbebex.ui.theme.Navy
import com.renbebex.ui.theme.NavyElevated
import com.renbebex.ui.theme.TextMuted
import com.renbebex.ui.theme.TextPrimary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * LOBBY: the room as the server last sent it (roomSnapshots), its seats and players, the code to
 * copy, ready, the host's seat count and start, invites into free seats, the room chat and leaving.
 */
@Composable
internal fun LobbyPage(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    repository: SocketGameRepository,
    walletRepository: ServerCoinWalletRepository,
    authRepository: FirebaseGoogleAuthRepository,
    account: MutableState<AuthenticatedAccount?>,
    room: MutableState<GameRoom?>,
    roomReturnPage: MutableState<Page?>,
    refreshRooms: MutableIntState,
    page: MutableState<Page>,
    profilePlayer: MutableState<RoomPlayer?>,
    inviteSeat: MutableIntState,
    inviteTargets: MutableState<List<OnlineRoomInvitee>>,
    inviteTargetsLoading: MutableState<Boolean>,
    chatDraft: MutableState<String>,
    chatSendError: MutableState<String>,
    chatSending: MutableState<Boolean>,
    matchStarting: MutableState<Boolean>,
    onRefresh: () -> Unit,
) {
    // room and account are read once per composition; everything below needs both, so without
    // either the page shows only a notice and a way back to HOME.
    val current = room.value
    val me = account.value
    if (current == null || me == null) {
        PageFrame(title = "PHÒNG CHỜ", onBack = { page.value = Page.HOME }, onRefresh = onRefresh) {
            Text("Bạn chưa ở trong phòng nào.", color = TextMuted)
        }
        return
    }
    // roomSnapshots maps room ids to rooms; collectAsState recomposes this page whenever that map
    // changes, whichever room changed.
    val snapshots by repository.roomSnapshots.collectAsState()
    val latest = snapshots[current.id]
    // Keyed on the snapshot, this runs again only when a new one arrives, and writes room only
    // when the snapshot differs from it, so matching copies cause no extra write. Until it runs,
    // the page draws current, the value read above.
    LaunchedEffect(latest) {
        if (latest != null && latest != room.value) room.value = latest
    }
    // The player entry is matched by account subject; when the account is not among the players,
    // myPlayer is null and neither host nor ready controls appear.
    val myPlayer = current.players.firstOrNull { it.accountId == me.subject }
    val isHost = myPlayer?.isHost == true
    val clipboard = LocalClipboard.current
    // Both flags are remembered here, so they reset when the lobby leaves composition.
    var leaving by remember { mutableStateOf(false) }
    var showCapacity by remember { mutableStateOf(false) }
    // Back and the leave button share this lambda; the leaving flag drops repeated taps while
    // leaveLobby runs and is cleared once it returns, so a later tap can try again.
    val leave = {
        if (!leaving) {
            leaving = true
            scope.launch {
                leaveLobby(repository, walletRepository, me, current, room, roomReturnPage, refreshRooms, page, scope, snackbar)
                leaving = false
            }
        }
    }

    PageFrame(title = "PHÒNG CHỜ", onBack = leave, onRefresh = onRefresh) {
        CardBlock {
            RoomSummary(current)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Mã phòng: ${current.code}", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                // setClipEntry is a suspend call, so the copy runs in the scope, and the
                // confirmation is queued only after it returns.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("Mã phòng", current.code)))
                            showMessage(scope, snackbar, "Đã sao chép mã phòng ${current.code}.")
                        }
                    },
                    content = ComposableSingletons.copyButtonLabel,
                )
            }
        }
        CardBlock {
            Text("Ghế ngồi", fontWeight = FontWeight.Bold)
            // Seats are zero-based in the data and shown one-based: index 0 is labelled Ghế 1.
            seatsOf(current).forEachIndexed { seat, player ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Ghế ${seat + 1}", modifier = Modifier.width(64.dp), color = TextMuted, fontSize = 13.sp)
                    when {
                        // Each seat is one of three cases, checked in order: a player, a seat held
                        // for an invite, or a free seat with an invite button; a reserved seat
                        // that has a player still shows the player.
                        player != null -> {
                            Text(
                                player.displayName + if (player.isHost) " · Chủ phòng" else "",
                                modifier = Modifier.weight(1f).clickable {
                                    // The player is stored before the page switches, so
                                    // PLAYER_PROFILE has them on its first frame.
                                    profilePlayer.value = player
                                    page.value = Page.PLAYER_PROFILE
                                },
                                color = TextPrimary,
                            )
                            Text(
                                if (player.isReady) "Sẵn sàng" else "Chưa sẵn sàng",
                                color = if (player.isReady) Cyan else TextMuted,
                                fontSize = 13.sp,
                            )
                        }
                        seat in current.reservedSeats ->
                            Text("Đang chờ người được mời", modifier = Modifier.weight(1f), color = Gold, fontSize = 13.sp)
                        else -> {
                            Text("Ghế trống", modifier = Modifier.weight(1f), color = TextMuted)
                            // Setting inviteSeat opens the invite dialog below; old targets are
                            // cleared and loading is set before the coroutine starts, so the
                            // dialog never shows the previous list or the empty text while
                            // loading.
                            TextButton(onClick = {
                                inviteSeat.intValue = seat
                                inviteTargets.value = emptyList()
                                inviteTargetsLoading.value = true
                                scope.launch {
                                    loadInvitees(
                                        repository, scope, snackbar, current, account, inviteTargets,
                                        inviteTargetsLoading, authRepository,
                                    )
                                }
                            }) { Text("MỜI", color = Cyan) }
                        }
                    }
                }
            }
        }
        // The host gets seat count and start, any other seated player gets the ready toggle, and
        // an account outside the players gets neither.
        if (isHost) {
            ButtonSecondary("ĐỔI SỐ GHẾ (${current.maximumPlayers})", { showCapacity = true })
            // matchStarting disables the button from the tap until the attempt ends; the finally
            // resets it after success, failure or cancellation, and cancellation is rethrown
            // rather than shown.
            Button(
                onClick = {
                    matchStarting.value = true
                    scope.launch {
                        try {
                            // The start request runs on the IO dispatcher: BeginMatchLambda is
                            // built with the room, the account and null, then run as a suspend
                            // block with this scope as receiver.
                            withContext(Dispatchers.IO) {
                                @Suppress("UNCHECKED_CAST")
                                (BeginMatchLambda(repository, current, me, null) as suspend CoroutineScope.() -> Unit)(this)
                            }
                        } catch (error: Exception) {
                            if (error is CancellationException) throw error
                            // A failure's own message is shown when it has one, otherwise a
                            // general text.
                            showMessage(scope, snackbar, error.message ?: "Không thể bắt đầu trận.")
                        } finally {
                            matchStarting.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = current.canStart && !matchStarting.value,
                colors = ButtonDefaults.buttonColors(containerColor = Cyan, contentColor = Navy),
                content = ComposableSingletons.startMatchButtonContent,
            )
            // While canStart is false, the hint is shown with the room's minimum player count.
            if (!current.canStart) {
                Text(
                    "Cần ít nhất ${current.minimumPlayers} người chơi, mọi người sẵn sàng và không còn ghế chờ lời mời.",
                    color = TextMuted,
                    fontSize = 13.sp,
                )
            }
        } else if (myPlayer != null) {
            // The label follows the player's current ready state; syncPlayerReady gets this player
            // and the room to change it.
            PrimaryButton(if (myPlayer.isReady) "HỦY SẴN SÀNG" else "SẴN SÀNG") {
                scope.launch { syncPlayerReady(repository, current, myPlayer, room, scope, snackbar) }
            }
        }
        // The chat card draws nothing when no software keyboard controller is available.
        LobbyChatCard(scope, repository, authRepository, account, current, me, chatDraft, chatSendError, chatSending)
        // Disabled while a leave is in progress, matching the guard inside leave.
        ButtonSecondary("RỜI PHÒNG", leave, enabled = !leaving)
    }

    // The dialog needs myPlayer because ChangeRoomCapacity takes it; like the invite dialog, it is
    // drawn outside PageFrame.
    if (showCapacity && myPlayer != null) {
        AlertDialog(
            onDismissRequest = { showCapacity = false },
            containerColor = NavyElevated,
            title = ComposableSingletons.switchRoomTitle,
            text = {
                Column {
                    // One option per entry in ROOM_SEATS, with the current size marked; choosing
                    // any option closes the dialog before the change is sent.
                    ROOM_SEATS.forEach { seats ->
                        TextButton(onClick = {
                            showCapacity = false
                            scope.launch { ChangeRoomCapacity(repository, current, myPlayer, seats, room, scope, snackbar)() }
                        }) {
                            Text("$seats người chơi" + if (seats == current.maximumPlayers) " (hiện tại)" else "", color = Cyan)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showCapacity = false }, content = ComposableSingletons.closeDialogLabel) },
        )
    }
    // An invite seat of -1 means no dialog; any seat from zero up opens it, and close or dismiss
    // sets it back to -1.
    if (inviteSeat.intValue >= 0) {
        AlertDialog(
            onDismissRequest = { inviteSeat.intValue = -1 },
            containerColor = NavyElevated,
            title = { Text("Mời vào ghế ${inviteSeat.intValue + 1}", color = TextPrimary, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Loading is checked first, so the empty message only shows once loading has
                    // finished.
                    when {
                        inviteTargetsLoading.value -> LoadingState("Đang tải người chơi trực tuyến...")
                        inviteTargets.value.isEmpty() -> Text("Không có người chơi nào khác đang trực tuyến.", color = TextMuted)
                        else -> inviteTargets.value.forEach { invitee ->
                            TextButton(onClick = {
                                scope.launch { sendRoomInviteAndReport(repository, current, invitee, inviteSeat, scope, snackbar) }
                            }) { Text(invitee.displayName, color = Cyan) }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { inviteSeat.intValue = -1 }, content = ComposableSingletons.closeDialogLabel) },
        )
    }
}

/**
 * The room's seats in order: each player in their seat, those the server gave no seat in the first
 * free ones that no invite holds.
 */
private fun seatsOf(room: GameRoom): List<RoomPlayer?> {
    // The list has at least maximumPlayers entries and grows to the player count. Example: maximum
    // 4, seat 0 reserved, A at seat 1, B also at seat 1, C with no seat: A takes 1, B and C are
    // left unseated, then fill 2 and 3, giving [empty, A, B, C].
    val seats = MutableList<RoomPlayer?>(maxOf(room.maximumPlayers, room.players.size)) { null }
    val unseated = room.players.filter { player ->
        val seat = player.seatIndex
        // A seat index is taken only when it is in range and still empty; a missing, out-of-range
        // or already taken index sends the player to the unseated list.
        if (seat != null && seat in seats.indices && seats[seat] == null) {
            seats[seat] = player
            false
        } else {
            true
        }
    }
    // Unseated players fill the lowest free seats in player order, skipping reserved ones; a
    // player with no such seat left is not placed and is missing from the result.
    unseated.forEach { player ->
        val free = seats.indices.firstOrNull { seats[it] == null && it !in room.reservedSeats } ?: return@forEach
        seats[free] = player
    }
    return seats
}

/** The lobby's chat card, its content given by LobbyChatContent. */
@Composable
private fun LobbyChatCard(
    scope: CoroutineScope,
    repository: SocketGameRepository,
    authRepository: FirebaseGoogleAuthRepository,
    account: MutableState<AuthenticatedAccount?>,
    current: GameRoom,
    me: AuthenticatedAccount,
    chatDraft: MutableState<String>,
    chatSendError: MutableState<String>,
    chatSending: MutableState<Boolean>,
) {
    // Without a keyboard controller the card is skipped entirely, since LobbyChat needs one to
    // hide the keyboard on send.
    val keyboard = LocalSoftwareKeyboardController.current ?: return
    val focusManager = LocalFocusManager.current
    // The requester and scroll state are remembered, so the scroll position and the
    // bring-into-view link survive recomposition.
    val bringIntoView = remember { BringIntoViewRequester() }
    val scrollState = rememberScrollState()
    // Only this room's messages are taken; a room with none yields an empty list.
    val messages = repository.roomChatMessages.collectAsState().value[current.id].orEmpty()
    // Each send builds a SendRoomMessage from the account state and the room, then calls it with
    // the text.
    val send: suspend (String) -> Unit = { message -> SendRoomMessage(authRepository, account, repository, current)(message) }
    CardBlock(Modifier.bringIntoViewRequester(bringIntoView)) {
        // this, the current composer and a changed value of 0 are passed on, so the content
        // composes inside this card's column.
        LobbyChatContent(
            RoundedCornerShape(14.dp), scrollState, messages, me.subject, chatDraft, chatSendError, chatSending,
            scope, bringIntoView, keyboard, focusManager, send,
        )(this, currentComposer, 0)
    }
}

/**
 * The lobby chat card's content as LobbyChatContent hands it over, run with the composer it was
 * called with: the room's messages (the account's own on the right), the last send error, the draft
 * (its focus brings the card into view) and the send button, which runs sendLobbyChat with the
 * suspend send.
 */
@Suppress("FunctionName")
internal fun LobbyChatColumnContent(
    shape: RoundedCornerShape,
    scrollState: ScrollState,
    messages: List<RoomChatMessage>,
    accountId: String,
    chatDraft: MutableState<String>,
    chatSendError: MutableState<String>,
    chatSending: MutableState<Boolean>,
    scope: CoroutineScope,
    bringIntoView: BringIntoViewRequester,
    keyboard: SoftwareKeyboardController,
    focusManager: FocusManager,
    send: suspend (String) -> Unit,
    columnScope: ColumnScope,
    composer: Composer,
    changed: Int,
) {
    // The lambda only wraps LobbyChat with the values passed in; nothing is composed until it is
    // invoked below.
    val content: @Composable ColumnScope.() -> Unit = {
        LobbyChat(
            shape, scrollState, messages, accountId, chatDraft, chatSendError, chatSending, scope, bringIntoView,
            keyboard, focusManager, send,
        )
    }
    // A composable lambda built outside composition is a ComposableLambda, run here with the
    // composer the caller was given.
    (content as ComposableLambda).invoke(columnScope, composer, changed)
}

/**
 * Draws the chat inside the card's column: a title, a scrolling message list up to 220dp tall, the
 * last send error and the input row.
 */
@Composable
private fun LobbyChat(
    shape: RoundedCornerShape,
    scrollState: ScrollState,
    messages: List<RoomChatMessage>,
    accountId: String,
    chatDraft: MutableState<String>,
    chatSendError: MutableState<String>,
    chatSending: MutableState<Boolean>,
    scope: CoroutineScope,
    bringIntoView: BringIntoViewRequester,
    keyboard: SoftwareKeyboardController,
    focusManager: FocusManager,
    send: suspend (String) -> Unit,
) {
    Text("Trò chuyện trong phòng", fontWeight = FontWeight.Bold)
    // Keyed on the message count, this scrolls to the bottom when messages are added or removed; a
    // change that keeps the count does not scroll.
    LaunchedEffect(messages.size) { scrollState.scrollTo(scrollState.maxValue) }
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp).verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The empty text sits inside the scrolling area, in place of the messages.
        if (messages.isEmpty()) Text("Chưa có tin nhắn nào.", color = TextMuted, fontSize = 13.sp)
        messages.forEach { message ->
            val own = message.accountId == accountId
            Column(Modifier.fillMaxWidth(), horizontalAlignment = if (own) Alignment.End else Alignment.Start) {
                // Names appear only above other people's messages; own messages sit at the end on
                // a tinted background.
                if (!own) Text(message.displayName, color = TextMuted, fontSize = 11.sp)
                Text(
                    message.message,
                    modifier = Modifier
                        .background(if (own) Cyan.copy(alpha = 0.25f) else NavyElevated, shape)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = TextPrimary,
                )
            }
        }
    }
    // An empty string, not null, means no error; the send button clears it before each attempt.
    if (chatSendError.value.isNotBlank()) Text(chatSendError.value, color = Gold, fontSize = 13.sp)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Focusing the field launches scrollChatCardIntoView with the card's requester.
        OutlinedTextField(
            value = chatDraft.value,
            onValueChange = { chatDraft.value = it },
            modifier = Modifier.weight(1f).onFocusChanged { focus ->
                if (focus.isFocused) scope.launch { scrollChatCardIntoView(bringIntoView) }
            },
            placeholder = { Text("Nhắn cho cả phòng") },
            shape = shape,
            singleLine = true,
        )
        // The draft is read before the coroutine starts, so the text sent is what was shown at the
        // tap; sending is set and the error cleared first, so the button disables at once.
        // sendLobbyChat gets the draft, error and sending states to update.
        Button(
            onClick = {
                val message = chatDraft.value
                chatSending.value = true
                chatSendError.value = ""
                keyboard.hide()
                focusManager.clearFocus()
                scope.launch { sendLobbyChat(send, message, chatDraft, chatSendError, chatSending) }
            },
            enabled = !chatSending.value && chatDraft.value.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = Cyan, contentColor = Navy),
        ) { Text("GỬI", fontWeight = FontWeight.Bold) }
    }
}

/** PLAYER_PROFILE: a player of the lobby's room, opened from their seat. */
@Composable
internal fun PlayerProfilePage(
    player: RoomPlayer?,
    room: GameRoom?,
    accountId: String?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    // The profile shows the player exactly as passed in; it does not look up a newer copy in the
    // room.
    PageFrame(title = "HỒ SƠ NGƯỜI CHƠI", onBack = onBack, onRefresh = onRefresh) {
        if (player == null) {
            Text("Không có người chơi nào được chọn.", color = TextMuted)
            // With no player, only the notice is drawn and the rest of the frame's content is
            // skipped.
            return@PageFrame
        }
        CardBlock {
            // The suffix marks the entry whose account id matches accountId.
            Text(player.displayName + if (player.accountId == accountId) " (bạn)" else "", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(if (player.isHost) "Chủ phòng" else "Người chơi", color = Cyan)
            Text(if (player.isReady) "Đã sẵn sàng" else "Chưa sẵn sàng", color = if (player.isReady) Cyan else TextMuted)
            // The seat line appears only when a seat is set, shown one-based; the room line
            // appears only when room is not null.
            player.seatIndex?.let { Text("Ghế ${it + 1}", color = TextMuted) }
            room?.let { Text("Phòng: ${it.name} (mã ${it.code})", color = TextMuted, fontSize = 13.sp) }
        }
    }
}
