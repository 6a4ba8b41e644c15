/*
 * Turns returnToRoomAfterMatch into a plain () -> Unit, so it can be handed to any callback that
 * takes no arguments. Each call forwards the very same captured holders, which are Compose
 * MutableState, MutableIntState and State objects, together with the repository, snackbar host and
 * scope. Whatever the function writes to those holders is therefore seen by every composable that
 * reads them. The object keeps no state of its own, so calling it twice simply runs the function
 * twice with identical arguments.
 */
package com.renbebex.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.GameRoom
import com.renbebex.data.RealtimeMatchState
import com.renbebex.data.ServerRoomReturnRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps [returnToRoomAfterMatch] with its captured state as a no-argument action.
 */
internal class ReturnToRoomAfterMatchAction(
    private val scope: CoroutineScope,
    private val roomState: MutableState<GameRoom?>,
    private val accountState: MutableState<AuthenticatedAccount?>,
    private val matchState: State<RealtimeMatchState?>,
    private val returningToRoomState: MutableState<Boolean>,
    private val serverRoomReturnRepository: ServerRoomReturnRepository,
    private val refreshRoomsState: MutableIntState,
    private val selectedAnswerIndexState: MutableState<Int?>,
    private val answeredState: MutableState<Boolean>,
    private val answerPublishedState: MutableState<Boolean>,
    private val transitionSecondsState: MutableIntState,
    private val pageState: MutableState<Page>,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    /**
     * Not a suspend function, so a click handler can call it directly; the passed scope is the
     * only coroutine context it hands on to returnToRoomAfterMatch.
     */
    override fun invoke() = returnToRoomAfterMatch(
        scope = scope,
        roomState = roomState,
        accountState = accountState,
        matchState = matchState,
        returningToRoomState = returningToRoomState,
        serverRoomReturnRepository = serverRoomReturnRepository,
        refreshRoomsState = refreshRoomsState,
        selectedAnswerIndexState = selectedAnswerIndexState,
        answeredState = answeredState,
        answerPublishedState = answerPublishedState,
        transitionSecondsState = transitionSecondsState,
        pageState = pageState,
        snackbar = snackbar,
    )
}
