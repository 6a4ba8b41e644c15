/*
 * Turns refreshSpectator into a no-argument callback bound to the pending room, spectator
 * snapshot, refreshing flag, scope, snackbar and page state.
 */
package com.renbebex.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renbebex.data.GameRoom
import com.renbebex.data.SocketGameRepository
import com.renbebex.data.SpectatorMatchSnapshot
import kotlinx.coroutines.CoroutineScope

/**
 * Nothing is read when the lambda is created; each call passes the holders themselves, so
 * refreshSpectator sees their current values.
 */
internal fun refreshSpectatorHandler(
    repository: SocketGameRepository,
    pendingRoom: MutableState<GameRoom?>,
    spectatorRefreshing: MutableState<Boolean>,
    spectatorSnapshot: MutableState<SpectatorMatchSnapshot?>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    page: MutableState<Page>,
): () -> Unit = {
    refreshSpectator(
        repository, pendingRoom, spectatorRefreshing, spectatorSnapshot, scope, snackbar, page,
    )
}
