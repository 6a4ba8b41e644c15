/*
 * Changes the room's player limit by running UpdateRoomCapacity on the IO dispatcher and storing
 * the returned room in roomState. On failure roomState keeps the old room, and the exception is
 * shown through the snackbar instead of being rethrown.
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

internal class ChangeRoomCapacity(
  private val repository: SocketGameRepository,
  private val current: GameRoom,
  private val currentPlayer: RoomPlayer,
  private val maximumPlayers: Int,
  private val roomState: MutableState<GameRoom?>,
  private val scope: CoroutineScope,
  private val snackbar: SnackbarHostState,
) {
  suspend operator fun invoke() {
    try {
      val room = withContext(Dispatchers.IO) {
        UpdateRoomCapacity(repository, current, currentPlayer, maximumPlayers)()
      }
      roomState.value = room
    } catch (exception: Exception) {
      // A null exception message falls back to a fixed text, so a failure with no message still
      // gets a readable line.
      showMessage(scope, snackbar, exception.message ?: "Không thể đổi sức chứa phòng.")
    }
  }
}
