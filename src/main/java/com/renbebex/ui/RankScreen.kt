/*
 * Computes period time windows and builds the leaderboard page. RankScreen keys one effect on the
 * chosen period and a reload counter. Each change first shows that period's cached list, then
 * loads the server's entries for the window from window() on the IO dispatcher, converts them with
 * leaderboardOf, and saves the raw entries to the cache under the period's name. Period buttons
 * change the first key directly, and the page's refresh bumps the counter.
 */
package com.renbebex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renbebex.data.LeaderboardCacheStore
import com.renbebex.data.MatchLeaderboardEntry
import com.renbebex.data.ServerMatchHistoryRepository
import com.renbebex.ui.theme.Cyan
import com.renbebex.ui.theme.Gold
import com.renbebex.ui.theme.Navy
import com.renbebex.ui.theme.NavyCard
import com.renbebex.ui.theme.TextMuted
import com.renbebex.ui.theme.TextPrimary
import java.time.DayOfWeek
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The period's window in local time as [start, end] epoch millis, both ends included: the day,
 * Monday to Sunday, the 1st to the month's last day; ALL_TIME has no bounds.
 */
internal fun RankPeriod.window(now: ZonedDateTime = ZonedDateTime.now()): Pair<Long, Long> {
    // Bounds are worked out on local dates in now's zone and only turned into epoch millis at the
    // end.
    val today = now.toLocalDate()
    val (first, next) = when (this) {
        // ALL_TIME returns straight away with 0 and Long.MAX_VALUE, so its window takes in every
        // non-negative timestamp.
        RankPeriod.ALL_TIME -> return 0L to Long.MAX_VALUE
        RankPeriod.DAY -> today to today.plusDays(1)
        // previousOrSame keeps today when it is already Monday. On a Wednesday, the week starts
        // two days back and ends after the following Sunday.
        RankPeriod.WEEK -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).let { it to it.plusWeeks(1) }
        RankPeriod.MONTH -> today.withDayOfMonth(1).let { it to it.plusMonths(1) }
    }
    // The infix to binds looser than minus, so only the end loses 1 ms. A DAY window taken at any
    // hour runs from that day's 00:00 through 23:59:59.999, and the next day's window starts one
    // millisecond later.
    return first.atStartOfDay(now.zone).toInstant().toEpochMilli() to
        next.atStartOfDay(now.zone).toInstant().toEpochMilli() - 1
}

/** ALL_TIME ranks by total wins, the other periods by the points won inside them. */
private fun leaderboardOf(entries: List<MatchLeaderboardEntry>, period: RankPeriod): List<LeaderboardEntry> =
    entries.map { RankEntry(it.accountId, it.displayName, it.photoUrl, it.points, it.totalWins) }
        .map { LeaderboardEntry(it.accountId, it.displayName, if (period == RankPeriod.ALL_TIME) it.totalWins else it.points, it.photoUrl) }
        .sortedWith(TotalScoreDescendingComparator())

/**
 * RANK: one leaderboard per period; the cached list shows first, the server's replaces it and is
 * cached, and a failure leaves the cached one with a notice.
 */
@Composable
internal fun RankScreen(
    matchHistoryRepository: ServerMatchHistoryRepository,
    leaderboardCacheStore: LeaderboardCacheStore,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Starts on ALL_TIME each time RANK is composed anew, because this state lives inside the
    // screen.
    val period = remember { mutableStateOf(RankPeriod.ALL_TIME) }
    val entries = remember { mutableStateOf<List<LeaderboardEntry>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Its value is read only as an effect key; bumping it restarts the load for the same period.
    val reload = remember { mutableIntStateOf(0) }
    // Changing either key cancels a load in progress and starts over for the current period.
    LaunchedEffect(period.value, reload.intValue) {
        val selected = period.value
        // The cache is read under the period's name, the same key save uses below, and is shown
        // before the network call begins.
        entries.value = leaderboardOf(leaderboardCacheStore.load(selected.name), selected)
        loading.value = true
        error.value = null
        try {
            val (start, end) = selected.window()
            val fresh = withContext(Dispatchers.IO) { loadLeaderboard(matchHistoryRepository, start, end) }
            entries.value = leaderboardOf(fresh, selected)
            // Only the raw server entries are cached, so leaderboardOf rebuilds the ranking from
            // them on the next cached read.
            leaderboardCacheStore.save(selected.name, fresh)
        } catch (failure: Exception) {
            // Cancellation from a key change is passed on, so it is not shown as a load error.
            if (failure is CancellationException) throw failure
            error.value = failure.message ?: "Không tải được bảng xếp hạng."
        }
        // This line is not reached on cancellation; the replacing effect sets loading again
        // itself.
        loading.value = false
    }
    PageFrame(
        title = "BẢNG XẾP HẠNG",
        onBack = onBack,
        onRefresh = {
            onRefresh()
            reload.intValue += 1
        },
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Picking the period already shown writes an equal value, which does not restart the
            // effect.
            RankPeriod.entries.forEach { option ->
                val chosen = option == period.value
                Button(
                    onClick = { period.value = option },
                    modifier = Modifier.weight(1f),
                    // Narrow side padding, so each label reads in full in a quarter of a phone's width.
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (chosen) Cyan else NavyCard,
                        contentColor = if (chosen) Navy else TextPrimary,
                    ),
                ) { Text(option.label, fontSize = 11.sp, maxLines = 1) }
            }
        }
        Text(period.value.description, color = TextMuted, fontSize = 13.sp)
        if (loading.value) LoadingState("Đang tải bảng xếp hạng...")
        error.value?.let { OfflineNotice("Không tải được bảng xếp hạng", "Đang hiện bảng đã lưu. $it") }
        // The empty text waits for the load to end, so an empty cache shows only the loading state
        // in the meantime.
        if (entries.value.isEmpty() && !loading.value) Text("Chưa có người chơi nào thắng trong thời gian này.", color = TextMuted)
        entries.value.forEachIndexed { index, entry ->
            CardBlock {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The rank is the list position plus one, and the first three rows are drawn
                    // in gold.
                    Text("#${index + 1}", color = if (index < 3) Gold else TextMuted, fontWeight = FontWeight.Black)
                    PlayerAvatar(entry.displayName, entry.photoUrl, 36)
                    Text(entry.displayName, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text("${entry.totalScore} thắng", color = Cyan, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
