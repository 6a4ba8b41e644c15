/*
 * Runs the spectator flow on top of refreshSpectatorSnapshot. enterSpectatorMode and
 * refreshSpectator each change the page only inside the completion handler of the job it returns,
 * so by then the lookup has already written the snapshot state. SpectatorScreen reads that same
 * snapshot state. While the match is unfinished, it calls onPoll every second. The caller owns the
 * page, snapshot and refreshing MutableStates, so whichever composables read them see the page
 * switch and the new snapshot.
 */
package com.renbebex.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.renbebex.data.GameRoom
import com.renbebex.data.RoomStatus
import com.renbebex.data.SocketGameRepository
import com.renbebex.data.SpectatorMatchSnapshot
import com.renbebex.data.isPreparing
import com.renbebex.ui.theme.Cyan
import com.renbebex.ui.theme.Gold
import com.renbebex.ui.theme.Green
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Watches the room picked on ROLE_SELECTION: its first snapshot is loaded, then SPECTATOR (or
 * SPECTATOR_RESULTS for a finished match) is shown. A failed lookup stays where it was.
 */
internal fun enterSpectatorMode(
    repository: SocketGameRepository,
    pendingRoomState: MutableState<GameRoom?>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    spectatorSnapshotState: MutableState<SpectatorMatchSnapshot?>,
    pageState: MutableState<Page>,
) {
    // Without a picked room nothing happens and the page stays where it is.
    val selected = pendingRoomState.value ?: return
    // Clearing the old snapshot first means the completion check below finds null unless this
    // lookup wrote a new one. A failed lookup therefore never opens a previous room's snapshot.
    spectatorSnapshotState.value = null
    // The refreshing flag is a throwaway, because showProgress is false and nothing reads it. If
    // no job comes back, the safe call skips the page change.
    refreshSpectatorSnapshot(
        scope, mutableStateOf(false), repository, selected.code, spectatorSnapshotState, snackbar,
        showProgress = false, allowServerSnapshot = true,
    )?.invokeOnCompletion {
        // The lookup catches its own failures, so the job still completes normally. An unchanged
        // null snapshot ends the handler here.
        val snapshot = spectatorSnapshotState.value ?: return@invokeOnCompletion
        // A finished match opens straight on the results page. Every other status, including
        // waiting or cancelled, opens the live page.
        pageState.value = if (snapshot.status == RoomStatus.FINISHED) Page.SPECTATOR_RESULTS else Page.SPECTATOR
    }
}

/**
 * Looks the watched room up again unless a lookup is still running; once the match has finished,
 * SPECTATOR gives way to SPECTATOR_RESULTS.
 */
internal fun refreshSpectator(
    repository: SocketGameRepository,
    pendingRoom: MutableState<GameRoom?>,
    spectatorRefreshing: MutableState<Boolean>,
    spectatorSnapshot: MutableState<SpectatorMatchSnapshot?>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    page: MutableState<Page>,
) {
    // While a progress-showing lookup runs, the flag is true, so a poll that arrives then is
    // dropped rather than queued.
    if (spectatorRefreshing.value) return
    refreshSpectatorSnapshot(
        scope, spectatorRefreshing, repository, pendingRoom.value?.code, spectatorSnapshot, snackbar,
        showProgress = true, allowServerSnapshot = true,
    )?.invokeOnCompletion {
        // Only moves forward from the live page, so a user already on results, or one who has left
        // before the job ends, is not pulled onto results.
        if (page.value == Page.SPECTATOR && spectatorSnapshot.value?.status == RoomStatus.FINISHED) {
            page.value = Page.SPECTATOR_RESULTS
        }
    }
}

/**
 * SPECTATOR and SPECTATOR_RESULTS. Spectators are sent no match events, so while the match runs
 * the room is looked up again every second through [onPoll].
 */
@Composable
internal fun SpectatorScreen(
    finished: Boolean,
    snapshot: SpectatorMatchSnapshot?,
    onPoll: () -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    if (!finished) {
        // Keyed on Unit, so the loop starts once when this branch enters composition. It is
        // cancelled when finished turns true and the branch leaves composition.
        LaunchedEffect(Unit) {
            while (true) {
                // The delay comes first, so the first poll happens one second after the screen
                // appears, not at once.
                delay(1_000)
                onPoll()
            }
        }
    }
    PageFrame(title = if (finished) "KẾT QUẢ TRẬN ĐẤU" else "XEM TRẬN ĐẤU", onBack = onBack, onRefresh = onRefresh) {
        if (snapshot == null) {
            LoadingState("Đang tải trận đấu…")
        } else {
            // Checked top to bottom. isPreparing covers every PREPARING variant, and any status
            // not matched, such as CANCELLED, falls to the cancelled text.
            val status = when {
                snapshot.status == RoomStatus.WAITING -> "Trận đấu chưa bắt đầu."
                snapshot.status.isPreparing() -> "Trận đấu sắp bắt đầu…"
                snapshot.status == RoomStatus.PLAYING -> "Trận đấu đang diễn ra."
                snapshot.status == RoomStatus.FINISHED -> "Trận đấu đã kết thúc."
                else -> "Trận đấu đã bị hủy."
            }
            Text(status, color = Gold, fontWeight = FontWeight.Bold)
            // On the results page the question card is hidden even if the snapshot still carries a
            // question.
            snapshot.currentQuestion?.takeIf { !finished }?.let { question ->
                CardBlock {
                    Text("Câu ${question.number}/${snapshot.questionCount} · còn ${question.secondsRemaining} giây", color = Cyan)
                    Text(question.prompt, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // 'A' + index turns option 0, 1, 2 into A, B, C.
                    question.options.forEachIndexed { index, option -> Text("${'A' + index}. $option") }
                }
            }
            // Live and results pages order standings differently. The list is sorted again on each
            // recomposition, not stored sorted.
            val comparator = if (finished) SpectatorResultsPageRankComparator() else SpectatorPageRankComparator()
            CardBlock {
                Text("BẢNG XẾP HẠNG", color = Gold, fontWeight = FontWeight.Bold)
                snapshot.standings.sortedWith(comparator).forEach { standing ->
                    Text("#${standing.rank} ${standing.displayName}: ${standing.score} điểm")
                }
            }
            // The completed card is left out entirely until at least one question has a summary.
            if (snapshot.completedQuestions.isNotEmpty()) {
                CardBlock {
                    Text("ĐÃ XONG ${snapshot.completedQuestions.size}/${snapshot.questionCount} CÂU", color = Gold, fontWeight = FontWeight.Bold)
                    // Each summary turns its correct option index into a letter the same way as
                    // the options above, so index 2 shows as C.
                    snapshot.completedQuestions.forEach { done ->
                        Text(
                            "Câu ${done.number}: đáp án ${'A' + done.revealedCorrectOption} · nhanh nhất: ${done.fastestPlayer}",
                            color = Green,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }
}
