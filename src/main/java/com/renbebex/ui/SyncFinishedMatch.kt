/*
 * Runs the server sync and reload for a finished match on the IO dispatcher. It then replaces the
 * in-memory history list and the local store with the server's result. If the sync or reload
 * fails, the error is logged and both the list and the store stay unchanged.
 */
package com.renbebex.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.MatchHistoryStore
import com.renbebex.data.MatchSummary
import com.renbebex.data.ServerMatchHistoryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncFinishedMatch(
    serverHistoryRepository: ServerMatchHistoryRepository,
    currentAccountId: String,
    finishedMatch: MatchSummary,
    accountState: MutableState<AuthenticatedAccount?>,
    history: SnapshotStateList<MatchSummary>,
    matchHistoryStore: MatchHistoryStore
) {
    runCatching {
        // Only the network work moves to IO; the success and failure blocks run back in the
        // caller's context.
        withContext(Dispatchers.IO) {
            syncAndLoadMatchHistory(
                repository = serverHistoryRepository,
                currentAccountId = currentAccountId,
                finishedMatch = finishedMatch,
                accountState = accountState
            )
        }
    }.onSuccess { historyMatches ->
        history.clear()
        // The list is cleared first, so it matches the server result exactly instead of gaining
        // duplicates.
        history.addAll(historyMatches)
        // The store is written under the same account id after the list is updated.
        matchHistoryStore.save(currentAccountId, historyMatches)
    }.onFailure { error ->
        Log.e("RenbeBexHistory", "Could not sync completed match to server history", error)
    }
}
