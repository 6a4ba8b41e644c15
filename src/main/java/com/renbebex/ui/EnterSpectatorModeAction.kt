/*
 * Wraps enterSpectatorMode as a no-argument function object, so entering spectator mode can be
 * passed wherever a () -> Unit callback is expected.
 */
package com.renbebex.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renbebex.data.GameRoom
import com.renbebex.data.SocketGameRepository
import com.renbebex.data.SpectatorMatchSnapshot
import kotlinx.coroutines.CoroutineScope

internal class EnterSpectatorModeAction(
  private val repository: SocketGameRepository,
  private val pendingRoomState: MutableState<GameRoom?>,
  private val scope: CoroutineScope,
  private val snackbar: SnackbarHostState,
  private val spectatorSnapshotState: MutableState<SpectatorMatchSnapshot?>,
  private val pageState: MutableState<Page>,
) : () -> Unit {
  /**
   * Hands every captured state holder and the scope to enterSpectatorMode unchanged; how they are
   * used is decided there.
   */
  override fun invoke() {
    enterSpectatorMode(repository, pendingRoomState, scope, snackbar, spectatorSnapshotState, pageState)
  }
}
