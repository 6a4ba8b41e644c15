package com.renbebex.ui

import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.GameRoom
import com.renbebex.data.IncomingRoomInvite
import com.renbebex.data.RoomPlayer
import com.renbebex.data.RoomStatus
import com.renbebex.data.ServerCoinWalletRepository
import com.renbebex.data.SocketGameRepository
import com.renbebex.data.SpectatorMatchSnapshot
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Before a join: signInWithFirebaseToken stores a fresh Firebase token for the room payloads (a join
 * sends the one updateRoomAuthToken keeps), then, for a staked room, the balance is read into
 * walletBalance (a failed read into walletError) and a stake above it is refused.
 */
internal suspend fun ensureStakeAvailable(
    walletRepository: ServerCoinWalletRepository,
    authRepository: FirebaseGoogleAuthRepository,
    repository: SocketGameRepository,
    walletBalanceState: MutableState<Long>,
    walletErrorState: MutableState<String?>,
    stake: Long,
    account: AuthenticatedAccount,
) {
    signInWithFirebaseToken(authRepository, mutableStateOf(account), repository)
    if (stake <= 0) return
    val balance = try {
        walletRepository.readBalance(account)
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        walletErrorState.value = error.message ?: "Không thể tải số dư Coin."
        throw error
    }
    walletBalanceState.value = balance
    walletErrorState.value = null
    if (stake > balance) error("Số dư $balance Coin không đủ để vào phòng cược $stake Coin.")
}

/**
 * Opens a room found by code or picked from the public list; returnPage becomes the lobby's way
 * back. A room the player already sits in is joined again (the server keeps the seat) and opens
 * the lobby; a match under way opens SPECTATOR; a staked room opens CONFIRM_JOIN once the stake is
 * covered; a free room opens ROLE_SELECTION to play or watch.
 */
internal suspend fun openRoom(
    repository: SocketGameRepository,
    scope: CoroutineScope,
    roomReturnPageState: MutableState<Page?>,
    pendingRoomState: MutableState<GameRoom?>,
    pageState: MutableState<Page>,
    spectatorSnapshotState: MutableState<SpectatorMatchSnapshot?>,
    accountState: MutableState<AuthenticatedAccount?>,
    walletRepository: ServerCoinWalletRepository,
    authRepository: FirebaseGoogleAuthRepository,
    walletBalanceState: MutableState<Long>,
    walletErrorState: MutableState<String?>,
    roomState: MutableState<GameRoom?>,
    snackbar: SnackbarHostState,
    incomingRoom: GameRoom,
    returnPage: Page,
) {
    val account = accountState.value ?: return
    roomReturnPageState.value = returnPage
    when {
        incomingRoom.players.any { it.accountId == account.subject } -> {
            ensureStakeAvailable(walletRepository, authRepository, repository, walletBalanceState, walletErrorState, 0, account)
            roomState.value = withContext(Dispatchers.IO) { joinRoomAsAccount(repository, incomingRoom, account) }
            pendingRoomState.value = null
            pageState.value = Page.LOBBY
        }
        incomingRoom.status != RoomStatus.WAITING -> {
            pendingRoomState.value = incomingRoom
            enterSpectatorMode(repository, pendingRoomState, scope, snackbar, spectatorSnapshotState, pageState)
        }
        incomingRoom.stakePerPlayer > 0 -> {
            ensureStakeAvailable(
                walletRepository, authRepository, repository, walletBalanceState, walletErrorState,
                incomingRoom.stakePerPlayer, account,
            )
            pendingRoomState.value = incomingRoom
            pageState.value = Page.CONFIRM_JOIN
        }
        else -> {
            pendingRoomState.value = incomingRoom
            pageState.value = Page.ROLE_SELECTION
        }
    }
}

/**
 * The random join: the public rooms are fetched, those waiting with a free seat (a room that gives
 * no seat count has [seats]) are ordered by players, fullest first, and tried in turn. A joined
 * room that does not seat the player is not kept: it is left again and the next one is tried.
 * Throws the last refusal, or a message when no room had a free seat.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun SocketGameRepository.joinRandomRoom(player: RoomPlayer, seats: Int): GameRoom =
    withContext(Dispatchers.IO) {
        val repository = this@joinRandomRoom
        val account = AuthenticatedAccount(player.accountId, player.displayName, player.photoUrl)
        val rooms = (FetchPublicRoomsLambda(repository, null) as suspend CoroutineScope.() -> List<GameRoom>)(this)
        val candidates = rooms
            .filter { room -> room.status == RoomStatus.WAITING && room.players.size < (room.maximumPlayers.takeIf { it > 0 } ?: seats) }
            .sortedWith(RoomPlayerCountComparator())
        var refusal: Exception? = null
        for (candidate in candidates) {
            val joined = try {
                (JoinCandidateRoomLambda(repository, candidate, account, null) as suspend CoroutineScope.() -> GameRoom)(this)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                Log.w("RenbeBexRoom", "random join refused roomId=${candidate.id}", error)
                refusal = error
                continue
            }
            if (joined.players.any { it.accountId == player.accountId }) return@withContext joined
            (LeaveRandomRoomLambda(repository, joined, account, null) as suspend CoroutineScope.() -> Unit)(this)
        }
        throw IllegalStateException(refusal?.message ?: "Chưa có phòng công khai nào còn ghế trống.")
    }

/**
 * Accepts an incoming invite into its seat (a fresh token stored and the stake checked first) and
 * opens the lobby. An invite that can no longer be accepted (expired, the seat gone, the stake too
 * high) is declined, which closes its dialog.
 */
internal suspend fun acceptRoomInvite(
    invite: IncomingRoomInvite,
    repository: SocketGameRepository,
    walletRepository: ServerCoinWalletRepository,
    authRepository: FirebaseGoogleAuthRepository,
    walletBalanceState: MutableState<Long>,
    walletErrorState: MutableState<String?>,
    accountState: MutableState<AuthenticatedAccount?>,
    roomState: MutableState<GameRoom?>,
    pendingRoomState: MutableState<GameRoom?>,
    roomReturnPageState: MutableState<Page?>,
    pageState: MutableState<Page>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    val account = accountState.value ?: return
    try {
        ensureStakeAvailable(
            walletRepository, authRepository, repository, walletBalanceState, walletErrorState,
            invite.stakePerPlayer, account,
        )
        val player = RoomPlayer(account.subject, account.displayName, photoUrl = account.photoUrl, seatIndex = invite.seatIndex)
        val joined = withContext(Dispatchers.IO) { repository.respondToRoomInvite(invite, true, player) }
            ?: error("Không thể tải phòng sau khi chấp nhận lời mời.")
        roomState.value = joined
        pendingRoomState.value = null
        roomReturnPageState.value = null
        pageState.value = Page.LOBBY
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        showMessage(scope, snackbar, error.message ?: "Không thể chấp nhận lời mời.")
        withContext(Dispatchers.IO) { declineExpiredInvite(repository, invite) }
    }
}

/**
 * Leaves [room] on the server with the wallet's authorization, through LeaveRoomRemotelyLambda.
 */
internal suspend fun leaveRoomRemotely(
    repository: SocketGameRepository,
    walletRepository: ServerCoinWalletRepository,
    account: AuthenticatedAccount,
    room: GameRoom,
) {
    val authorization = walletRepository.authorizationForServer(account)
    withContext(Dispatchers.IO) {
        @Suppress("UNCHECKED_CAST")
        (LeaveRoomRemotelyLambda(repository, room.id, account.subject, authorization, null) as suspend CoroutineScope.() -> Unit)(this)
    }
}

/**
 * Leaves the lobby's room with the wallet's authorization (leaveRoomRemotely), then shows
 * the page the room was opened from, or HOME; the public list is loaded again.
 */
internal suspend fun leaveLobby(
    repository: SocketGameRepository,
    walletRepository: ServerCoinWalletRepository,
    account: AuthenticatedAccount,
    current: GameRoom,
    roomState: MutableState<GameRoom?>,
    roomReturnPageState: MutableState<Page?>,
    refreshRoomsState: MutableIntState,
    pageState: MutableState<Page>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    try {
        leaveRoomRemotely(repository, walletRepository, account, current)
        roomState.value = null
        pageState.value = roomReturnPageState.value ?: Page.HOME
        roomReturnPageState.value = null
        refreshRoomsState.intValue += 1
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        showMessage(scope, snackbar, error.message ?: "Không thể rời phòng.")
    }
}
