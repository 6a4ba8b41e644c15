/*
 * Wraps the exit-match routine in a no-argument callback that a button or dialog can store and
 * invoke later. The lambda holds the same state holders and repositories it was built with.
 * Because MutableState objects are passed as references, changes made to them after the callback
 * is built are still visible when exitMatch runs.
 */
package com.renbebex.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.GameRoom
import com.renbebex.data.ServerCoinWalletRepository
import com.renbebex.data.SocketGameRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Calling this function only creates the lambda. exitMatch runs each time the returned lambda is
 * invoked, and every argument is forwarded to it unchanged, by name.
 */
internal fun exitMatchAction(
    scope: CoroutineScope,
    room: MutableState<GameRoom?>,
    account: MutableState<AuthenticatedAccount?>,
    walletRepository: ServerCoinWalletRepository,
    repository: SocketGameRepository,
    questionIndex: MutableIntState,
    selectedAnswerIndex: MutableState<Int?>,
    answered: MutableState<Boolean>,
    answerPublished: MutableState<Boolean>,
    score: MutableIntState,
    playerTotals: MutableState<Map<String, Int>>,
    matchStarting: MutableState<Boolean>,
    refreshRooms: MutableIntState,
    showExitMatchDialog: MutableState<Boolean>,
    page: MutableState<Page>,
    snackbar: SnackbarHostState
): () -> Unit = {
    exitMatch(
        scope = scope,
        room = room,
        account = account,
        walletRepository = walletRepository,
        repository = repository,
        questionIndex = questionIndex,
        selectedAnswerIndex = selectedAnswerIndex,
        answered = answered,
        answerPublished = answerPublished,
        score = score,
        playerTotals = playerTotals,
        matchStarting = matchStarting,
        refreshRooms = refreshRooms,
        showExitMatchDialog = showExitMatchDialog,
        page = page,
        snackbar = snackbar
    )
}
