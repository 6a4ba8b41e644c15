/*
 * Loads the signed-in account's match history off the main thread, shows it, and stores it for
 * later offline use; on failure it shows the stored list with an offline notice. The loading flag,
 * error text and list come from the caller, so the effect writes into state that other screens can
 * read. The effect restarts when the account subject changes and each time the refresh button
 * bumps a local counter. Each card shows one summary, and the players inside a card are listed in
 * the order MatchRankComparator gives.
 */
package com.renbebex.ui

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.MatchHistoryStore
import com.renbebex.data.MatchSummary
import com.renbebex.data.ServerMatchHistoryRepository
import com.renbebex.ui.theme.Cyan
import com.renbebex.ui.theme.Gold
import com.renbebex.ui.theme.Green
import com.renbebex.ui.theme.Line
import com.renbebex.ui.theme.TextMuted
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * MATCH_HISTORY: the account's local history is sent to the server, then the server's list is
 * shown and kept locally; when the server can't be reached the local list shows with a notice.
 */
@Composable
internal fun MatchHistoryScreen(
    account: MutableState<AuthenticatedAccount?>,
    history: SnapshotStateList<MatchSummary>,
    historyLoading: MutableState<Boolean>,
    historyError: MutableState<String?>,
    matchHistoryRepository: ServerMatchHistoryRepository,
    matchHistoryStore: MatchHistoryStore,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Remembered, so the counter survives recomposition but starts again at 0 when the screen
    // re-enters composition; each refresh adds 1, which changes the effect's key and restarts the
    // load.
    val reload = remember { mutableIntStateOf(0) }
    val accountId = account.value?.subject
    // A change of account or counter cancels any load still running and starts a new one for the
    // current values.
    LaunchedEffect(accountId, reload.intValue) {
        // With no account the effect ends at once, so the loading flag and error keep whatever
        // values they held.
        val current = account.value ?: return@LaunchedEffect
        // The old error is cleared before the attempt, and the old list stays on screen while
        // loading because it is only replaced on success or failure.
        historyLoading.value = true
        historyError.value = null
        // Opening the page reads the live account; a refresh syncs as the account it was asked for.
        @Suppress("UNCHECKED_CAST")
        val load = (
            if (reload.intValue == 0) {
                // The first load passes the account state itself, while a refresh passes the
                // snapshot taken at the start of this run.
                LoadSyncedMatchHistoryLambda(matchHistoryRepository, current.subject, matchHistoryStore, account, null)
            } else {
                SyncMatchHistoryLambda(matchHistoryRepository, current.subject, current, matchHistoryStore, null)
            }
        ) as suspend CoroutineScope.() -> List<MatchSummary>
        // The lambda runs on the IO dispatcher; the writes that follow run after it returns, back
        // in the effect's own context.
        try {
            val matches = withContext(Dispatchers.IO, load)
            // Clearing and then adding replaces the whole list, so entries from an earlier load
            // never remain beside new ones.
            history.clear()
            history.addAll(matches)
            matchHistoryStore.save(current.subject, matches)
        } catch (error: Exception) {
            // A cancelled run, from a key change or leaving the screen, is rethrown so it neither
            // shows an error nor swaps in the stored list.
            if (error is CancellationException) throw error
            Log.w("RenbeBexHistory", "match history not synced", error)
            // The exception's message is shown inside the offline notice, or a fixed text when the
            // exception has no message.
            historyError.value = error.message ?: "Không kết nối được máy chủ."
            history.clear()
            // Falls back to whatever was last saved for this same subject.
            history.addAll(matchHistoryStore.load(current.subject))
        }
        // Not reached on cancellation, because cancellation is rethrown before it.
        historyLoading.value = false
    }
    PageFrame(
        title = "LỊCH SỬ TRẬN ĐẤU",
        onBack = onBack,
        onRefresh = {
            onRefresh()
            reload.intValue += 1
        },
    ) {
        // The spinner and the previous list can show together, since the list is kept during a
        // reload.
        if (historyLoading.value) LoadingState("Đang đồng bộ lịch sử...")
        historyError.value?.let { OfflineNotice("Không kết nối được máy chủ lịch sử", "Đang hiện lịch sử lưu trên máy. $it") }
        // The empty-history text waits until loading ends, so it does not flash during the first
        // load.
        if (history.isEmpty() && !historyLoading.value) Text("Chưa có trận đấu nào.", color = TextMuted)
        history.forEach { match -> MatchCard(match) }
    }
}

/**
 * Rank, winner and coin lines appear only when the summary carries them.
 */
@Composable
private fun MatchCard(match: MatchSummary) {
    CardBlock {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(match.roomName, fontWeight = FontWeight.Bold)
            match.playerRank?.let { Text("Hạng $it", color = Gold, fontWeight = FontWeight.Bold) }
        }
        Text(match.playedAtLabel, color = TextMuted, fontSize = 12.sp)
        Text("Điểm: ${match.score} · ${match.questionCount} câu", fontSize = 14.sp)
        match.winnerDisplayName?.let { Text("Người thắng: $it", color = Cyan, fontSize = 14.sp) }
        // The coin line shows when there was a stake or when a coin change is known, even if the
        // stake was 0.
        if (match.stakePerPlayer > 0 || match.coinChange != null) {
            // Positive changes get a plus sign; zero and negatives print as they are, so 50 gives
            // "+50" and -100 gives "-100"; an unknown change prints "chưa rõ".
            val change = match.coinChange?.let { if (it > 0) "+$it" else "$it" } ?: "chưa rõ"
            // An unknown change is counted as 0 here, so it takes the non-negative colour.
            Text("Cược ${match.stakePerPlayer} Coin · Coin: $change", color = if ((match.coinChange ?: 0) >= 0) Green else Gold, fontSize = 14.sp)
        }
        if (match.players.isNotEmpty()) {
            HorizontalDivider(color = Line)
            // Sorts a copy, leaving the summary's own player list in its stored order.
            match.players.sortedWith(MatchRankComparator()).forEach { player ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("#${player.rank} ${player.displayName}", fontSize = 13.sp)
                    Text("${player.score} điểm", color = TextMuted, fontSize = 13.sp)
                }
            }
        }
    }
}
