/*
 * Flips a player's ready flag on the server on the IO dispatcher and stores the room the server
 * returns. Failures appear in the snackbar instead.
 */
package com.renbebex.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renbebex.data.GameRoom
import com.renbebex.data.RoomPlayer
import com.renbebex.data.SocketGameRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncPlayerReady(
    repository: SocketGameRepository,
    room: GameRoom,
    player: RoomPlayer,
    roomState: MutableState<GameRoom?>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    try {
        roomState.value = withContext(Dispatchers.IO) {
            // Sends the inverse of the passed snapshot's isReady, so a stale RoomPlayer can send
            // the same value the server already has.
            repository.setPlayerReady(room.id, player.accountId, !player.isReady)
        }
    } catch (caught: Exception) {
        // On failure roomState keeps its previous room.
        showMessage(scope, snackbar, caught.message ?: "Không thể cập nhật trạng thái sẵn sàng trên máy chủ.")
    }
}
