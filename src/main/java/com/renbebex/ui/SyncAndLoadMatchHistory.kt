/*
 * Uploads one finished match through the legacy-history sync, then reads back the account's full
 * server history.
 */
package com.renbebex.ui

import androidx.compose.runtime.MutableState
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.MatchSummary
import com.renbebex.data.ServerMatchHistoryRepository

internal suspend fun syncAndLoadMatchHistory(
    repository: ServerMatchHistoryRepository,
    currentAccountId: String,
    finishedMatch: MatchSummary,
    accountState: MutableState<AuthenticatedAccount?>
): List<MatchSummary> {
    // A missing account sends an empty display name and a null photo URL; a sync error propagates
    // before any history is fetched.
    repository.syncLegacyHistory(
        currentAccountId,
        accountState.value?.displayName.orEmpty(),
        accountState.value?.photoUrl,
        listOf(finishedMatch)
    )
    return repository.matchHistory(currentAccountId)
}
