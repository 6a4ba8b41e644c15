/*
 * Joins a random room for the signed-in user and sends the app to the lobby, the question page,
 * the public room list or login, depending on the outcome. JoinRandomRoomAction captures the
 * shared Compose states and repositories, and each invocation forwards them to the private
 * joinRandomRoom function. That function checks the room and account states at once, then calls
 * the socket repository in a coroutine of the given scope and writes the joined room into
 * roomState. On failure it clears the room, bumps the refresh counter and shows a snackbar. For a
 * room already playing, it also reads the wallet balance before opening the question page.
 */
package com.renbebex.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.GameRoom
import com.renbebex.data.RoomPlayer
import com.renbebex.data.RoomStatus
import com.renbebex.data.ServerCoinWalletRepository
import com.renbebex.data.SocketGameRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An existing room sends the user to the lobby and a missing account sends them to login,
 * both without a network call. Otherwise the join runs in a coroutine.
 */
private fun joinRandomRoom(
    scope: CoroutineScope,
    roomState: MutableState<GameRoom?>,
    accountState: MutableState<AuthenticatedAccount?>,
    repository: SocketGameRepository,
    snackbarHostState: SnackbarHostState,
    walletRepository: ServerCoinWalletRepository,
    authRepository: FirebaseGoogleAuthRepository,
    walletBalanceState: MutableState<Long>,
    walletErrorState: MutableState<String?>,
    matchStartingState: MutableState<Boolean>,
    pendingRoomState: MutableState<GameRoom?>,
    refreshRoomsState: MutableIntState,
    pageState: MutableState<Page>
) {
    // Both states are read once here, and the coroutine below uses these snapshots, so the account
    // that joins is the one present at call time.
    val currentRoom: GameRoom? = roomState.value
    val currentAccount: AuthenticatedAccount? = accountState.value
    if (currentRoom != null) {
        scope.launch {
            pageState.value = Page.LOBBY
        }
        return
    }
    if (currentAccount == null) {
        scope.launch {
            pageState.value = Page.LOGIN
        }
        return
    }
    scope.launch {
        runCatching {
            // The joiner is neither host nor ready, and the player count passed is the app's
            // default rather than a value chosen by the user.
            repository.joinRandomRoom(
                RoomPlayer(
                    accountId = currentAccount.subject,
                    displayName = currentAccount.displayName,
                    isHost = false,
                    photoUrl = currentAccount.photoUrl,
                    isReady = false
                ),
                MainActivity.DEFAULT_PLAYER_COUNT
            )
        }.onSuccess { joinedRoom ->
            roomState.value = joinedRoom
            // Rewrites the stored account with the display name it had when the join started,
            // keeping its other fields; a null account stays null.
            accountState.value = accountState.value?.copy(displayName = currentAccount.displayName)
            // A room already in a match skips the lobby and opens the question page directly.
            if (joinedRoom.status == RoomStatus.PLAYING) {
                // The starting flag and wallet error are cleared before the suspending balance
                // read, so the question page opens without a stale starting state or error.
                matchStartingState.value = false
                walletErrorState.value = null
                // A failed balance read keeps the old balance instead of aborting the join, but
                // cancellation is rethrown so the coroutine still stops.
                walletBalanceState.value = runCatching {
                    withContext(context = Dispatchers.IO) {
                        walletRepository.readBalance(currentAccount)
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                }.getOrDefault(walletBalanceState.value)
                // The room handed to the question page is marked WAITING, while roomState keeps
                // the status the server returned.
                pendingRoomState.value = joinedRoom.copy(status = RoomStatus.WAITING)
                pageState.value = Page.QUESTION
            } else {
                pageState.value = Page.LOBBY
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // Bumping the counter tells observers to reload the room list. The room is cleared
            // before returning to the public rooms.
            refreshRoomsState.intValue += 1
            roomState.value = null
            pageState.value = Page.PUBLIC
            snackbarHostState.showSnackbar(
                error.message ?: "Unable to join a public room"
            )
        }
    }
}

internal class JoinRandomRoomAction(
    private val scope: CoroutineScope,
    private val roomState: MutableState<GameRoom?>,
    private val accountState: MutableState<AuthenticatedAccount?>,
    private val repository: SocketGameRepository,
    private val snackbarHostState: SnackbarHostState,
    private val walletRepository: ServerCoinWalletRepository,
    private val authRepository: FirebaseGoogleAuthRepository,
    private val walletBalanceState: MutableState<Long>,
    private val walletErrorState: MutableState<String?>,
    private val matchStartingState: MutableState<Boolean>,
    private val pendingRoomState: MutableState<GameRoom?>,
    private val refreshRoomsState: MutableIntState,
    private val pageState: MutableState<Page>
) : () -> Unit {
    override fun invoke() {
        joinRandomRoom(
            scope = scope,
            roomState = roomState,
            accountState = accountState,
            repository = repository,
            snackbarHostState = snackbarHostState,
            walletRepository = walletRepository,
            authRepository = authRepository,
            walletBalanceState = walletBalanceState,
            walletErrorState = walletErrorState,
            matchStartingState = matchStartingState,
            pendingRoomState = pendingRoomState,
            refreshRoomsState = refreshRoomsState,
            pageState = pageState
        )
    }
}
