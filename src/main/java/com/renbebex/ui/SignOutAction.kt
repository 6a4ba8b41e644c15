/*
 * Turns signOut into a plain () -> Unit that a button or menu callback can take. It holds the game
 * and auth repositories, the match history list, the account, page, room, pending room, spectator,
 * answered and score holders, and a coroutine scope, and passes the same instances to signOut on
 * every call. History is a SnapshotStateList and the other holders are Compose snapshot state, so
 * any change signOut makes to them recomposes the UI reading them.
 */
package com.renbebex.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.GameRoom
import com.renbebex.data.MatchSummary
import com.renbebex.data.SocketGameRepository
import com.renbebex.data.SpectatorMatchSnapshot
import kotlinx.coroutines.CoroutineScope

internal class SignOutAction(
    private val scope: CoroutineScope,
    private val repository: SocketGameRepository,
    private val history: SnapshotStateList<MatchSummary>,
    private val accountState: MutableState<AuthenticatedAccount?>,
    private val pageState: MutableState<Page>,
    private val roomState: MutableState<GameRoom?>,
    private val pendingRoomState: MutableState<GameRoom?>,
    private val spectatorSnapshotState: MutableState<SpectatorMatchSnapshot?>,
    private val answeredState: MutableState<Boolean>,
    private val scoreState: MutableIntState,
    private val authRepository: FirebaseGoogleAuthRepository,
) : () -> Unit {
    /**
     * Returns whatever signOut returns; the scope is passed along, so any work signOut starts in
     * it runs only while that scope is active.
     */
    override fun invoke() = signOut(
        scope = scope,
        repository = repository,
        history = history,
        accountState = accountState,
        pageState = pageState,
        roomState = roomState,
        pendingRoomState = pendingRoomState,
        spectatorSnapshotState = spectatorSnapshotState,
        answeredState = answeredState,
        scoreState = scoreState,
        authRepository = authRepository,
    )
}
