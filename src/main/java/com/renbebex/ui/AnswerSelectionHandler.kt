/*
 * Turns selectAnswer into a one-argument callback, so UI code only has to supply the tapped answer
 * index. The match state, answer flags, page, countdown, submission timestamp, repository and
 * snackbar are bound once.
 */
package com.renbebex.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.renbebex.data.RealtimeMatchState
import com.renbebex.data.SocketGameRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Each call forwards the same state holders, not their values, so selectAnswer reads and writes
 * their current contents; the lambda itself keeps no state.
 */
internal fun answerSelectionHandler(
    scope: CoroutineScope,
    matchState: State<RealtimeMatchState?>,
    answered: MutableState<Boolean>,
    selectedAnswerIndex: MutableState<Int?>,
    page: MutableState<Page>,
    centisecondsLeft: MutableIntState,
    answerSubmittedAtMillis: MutableLongState,
    repository: SocketGameRepository,
    snackbar: SnackbarHostState,
): (Int) -> Unit = { index ->
    selectAnswer(
        scope, matchState, answered, selectedAnswerIndex, page, centisecondsLeft,
        answerSubmittedAtMillis, repository, snackbar, index,
    )
}
