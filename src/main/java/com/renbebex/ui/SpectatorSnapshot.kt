package com.renbebex.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renbebex.data.CompletedQuestionSummary
import com.renbebex.data.PlayerStanding
import com.renbebex.data.RealtimeMatchState
import com.renbebex.data.RoomStatus
import com.renbebex.data.SocketGameRepository
import com.renbebex.data.SpectatorMatchSnapshot
import com.renbebex.data.SpectatorQuestion
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Looks the room up again and keeps its spectator snapshot. The server's own snapshot is asked
 * for only when allowServerSnapshot is set; otherwise, or when it gives none, the snapshot is built
 * from the match state that room:lookup published. A waiting room has no match state of its own (the
 * one left is an earlier room's), so it shows as not started. Returns the lookup's job, none without
 * a code.
 */
internal fun refreshSpectatorSnapshot(
    scope: CoroutineScope,
    refreshingState: MutableState<Boolean>,
    repository: SocketGameRepository,
    code: String?,
    snapshotState: MutableState<SpectatorMatchSnapshot?>,
    snackbar: SnackbarHostState,
    showProgress: Boolean,
    allowServerSnapshot: Boolean,
): Job? {
    if (code == null) return null
    return scope.launch {
        if (showProgress) refreshingState.value = true
        try {
            val room = withContext(Dispatchers.IO) { repository.roomByCode(code) }
                ?: error("Không tìm thấy phòng $code.")
            snapshotState.value = room.id.takeIf { allowServerSnapshot }?.let(repository::spectatorSnapshot)
                ?: repository.matchState.value?.takeIf { room.status != RoomStatus.WAITING }
                    ?.let { spectatorSnapshotOf(room.id, it, snapshotState.value) }
                ?: SpectatorMatchSnapshot(roomId = room.id, status = room.status, standings = emptyList())
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            showMessage(scope, snackbar, error.message ?: "Không thể tải trận đấu.")
        } finally {
            if (showProgress) refreshingState.value = false
        }
    }
}

/**
 * Standings ranked by score, the current question with its seconds left, and the completed
 * questions kept from the previous snapshot with the latest result added.
 */
internal fun spectatorSnapshotOf(
    roomId: String,
    match: RealtimeMatchState,
    previous: SpectatorMatchSnapshot?,
    now: Long = System.currentTimeMillis(),
): SpectatorMatchSnapshot {
    val standings = match.players.sortedByDescending { it.score }.mapIndexed { index, player ->
        PlayerStanding(player.accountId, player.displayName, player.score, index + 1)
    }
    val question = match.question?.takeIf { match.status == RoomStatus.PLAYING }?.let {
        SpectatorQuestion(
            match.currentQuestion + 1,
            it.prompt,
            it.options,
            ((match.questionEndsAt - now) / 1000).toInt().coerceAtLeast(0),
        )
    }
    val completed = previous?.takeIf { it.roomId == roomId }?.completedQuestions.orEmpty()
    val result = match.lastQuestionResult
    val latest = result?.takeIf { done -> completed.none { it.number == done.questionIndex + 1 } }?.let { done ->
        val fastest = done.answers.firstOrNull { it.correct }
        CompletedQuestionSummary(
            number = done.questionIndex + 1,
            fastestPlayer = done.players.firstOrNull { it.accountId == fastest?.accountId }?.displayName ?: "—",
            responseTimeSeconds = 0.0,
            revealedCorrectOption = done.correctIndex,
        )
    }
    return SpectatorMatchSnapshot(
        roomId = roomId,
        status = match.status,
        questionCount = match.questionCount,
        currentQuestion = question,
        standings = standings,
        completedQuestions = completed + listOfNotNull(latest),
    )
}
