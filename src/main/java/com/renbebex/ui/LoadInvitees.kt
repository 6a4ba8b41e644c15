/*
 * Fetches online players for a room invite list and publishes the ones who can still be invited. A
 * failed fetch shows a snackbar message, and the loading flag is cleared on both paths.
 */
package com.renbebex.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.GameRoom
import com.renbebex.data.OnlineRoomInvitee
import com.renbebex.data.SocketGameRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun loadInvitees(
    repository: SocketGameRepository,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    room: GameRoom,
    accountState: MutableState<AuthenticatedAccount?>,
    inviteTargetsState: MutableState<List<OnlineRoomInvitee>>,
    inviteTargetsLoadingState: MutableState<Boolean>,
    authRepository: FirebaseGoogleAuthRepository,
) {
    // Any exception from loadRoomInvitees becomes a snackbar message and an empty list, so the
    // filter below still runs.
    val online = runCatching {
        loadRoomInvitees(accountState, authRepository, repository, room.id)
    }.getOrElse {
        showMessage(scope, snackbar, it.message ?: "Không tải được danh sách người đang trực tuyến.")
        emptyList()
    }
    // Only offer players who are neither the current account nor already in the room.
    inviteTargetsState.value = online.filter { invitee ->
        invitee.accountId != accountState.value?.subject && room.players.none { it.accountId == invitee.accountId }
    }
    // Reset only after the targets are assigned, so the UI never shows loading finished with a
    // stale list.
    inviteTargetsLoadingState.value = false
}
