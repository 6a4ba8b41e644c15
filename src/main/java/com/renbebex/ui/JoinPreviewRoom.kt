/*
 * Seats the signed-in account in a room picked from a preview. The top-level joinPreviewRoom
 * builds a RoomPlayer from the account's subject, display name and photo, and asks the repository
 * to join the room with the preview's code. The JoinPreviewRoom class wraps that call in the UI
 * flow. It reads the account, runs the stake check, and joins on the IO dispatcher. It then stores
 * the joined room, clears the pending room and opens the lobby. Failures become snackbar messages.
 */
package com.renbebex.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.GameRoom
import com.renbebex.data.RoomPlayer
import com.renbebex.data.ServerCoinWalletRepository
import com.renbebex.data.SocketGameRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun joinPreviewRoom(
    repository: SocketGameRepository,
    preview: GameRoom,
    currentAccount: AuthenticatedAccount,
): GameRoom {
    // Callers store the room that joinRoom returns, not the preview they passed in.
    return repository.joinRoom(
        preview.code,
        RoomPlayer(
            accountId = currentAccount.subject,
            displayName = currentAccount.displayName,
            photoUrl = currentAccount.photoUrl,
        ),
    )
}

/**
 * Takes the preview and every state holder at construction, so invoke needs no arguments.
 */
internal class JoinPreviewRoom(
    private val preview: GameRoom,
    private val accountState: MutableState<AuthenticatedAccount?>,
    private val walletRepository: ServerCoinWalletRepository,
    private val authRepository: FirebaseGoogleAuthRepository,
    private val repository: SocketGameRepository,
    private val walletBalanceState: MutableState<Long>,
    private val walletErrorState: MutableState<String?>,
    private val roomState: MutableState<GameRoom?>,
    private val pendingRoomState: MutableState<GameRoom?>,
    private val pageState: MutableState<Page>,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) {
    suspend operator fun invoke() {
        try {
            // With no signed-in account, invoke returns without a message.
            val account = accountState.value ?: return
            // The stake must be covered before the server is asked to seat the player.
            ensureStakeAvailable(walletRepository, authRepository, repository, walletBalanceState, walletErrorState, preview.stakePerPlayer, account)
            // This line runs only when ensureStakeAvailable returns normally. If it throws, the
            // catch below shows the message and no join is attempted.
            val room = withContext(Dispatchers.IO) { joinPreviewRoom(repository, preview, account) }
            roomState.value = room
            // The pending room is cleared only after roomState holds the joined room.
            pendingRoomState.value = null
            pageState.value = Page.LOBBY
        } catch (exception: Exception) {
            // A null exception message falls back to a fixed join-failure text.
            showMessage(scope, snackbar, exception.message ?: "Không thể tham gia phòng trên máy chủ.")
        }
    }
}
