/*
 * Sends a room invite off the main thread and shows the outcome in a snackbar. It then resets the
 * chosen seat.
 */
package com.renbebex.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import com.renbebex.data.GameRoom
import com.renbebex.data.OnlineRoomInvitee
import com.renbebex.data.SocketGameRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendRoomInviteAndReport(
    repository: SocketGameRepository,
    selectedRoom: GameRoom,
    invitee: OnlineRoomInvitee,
    inviteSeat: MutableIntState,
    scope: CoroutineScope,
    snackbar: SnackbarHostState
) {
    // runCatching turns any exception from the IO call into a Result, so a failed send is reported
    // to the user rather than thrown to the caller.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            sendRoomInvite(repository, selectedRoom, invitee, inviteSeat)
        }
    }
    if (result.isSuccess) {
        showMessage(scope, snackbar, "Đã gửi lời mời đến ${invitee.displayName}.")
    }
    // If the exception has no message, the generic failure text is shown instead.
    result.exceptionOrNull()?.let { e ->
        showMessage(scope, snackbar, e.message ?: "Không gửi được lời mời.")
    }
    // Clear the seat selection whatever the outcome.
    inviteSeat.intValue = -1
}
