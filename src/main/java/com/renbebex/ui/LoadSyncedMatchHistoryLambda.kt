/*
 * Coroutine body that first uploads the locally stored match history for an account to the server,
 * then returns the server's match history for that account. The upload runs before the read, and a
 * throw from it stops the read. invoke copies it through create and runs it once with a successful
 * input.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.renbebex.ui

import androidx.compose.runtime.MutableState
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.MatchHistoryStore
import com.renbebex.data.MatchSummary
import com.renbebex.data.ServerMatchHistoryRepository
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

internal class LoadSyncedMatchHistoryLambda(
    private val serverHistoryRepository: ServerMatchHistoryRepository,
    private val accountId: String,
    private val matchHistoryStore: MatchHistoryStore,
    private val accountState: MutableState<AuthenticatedAccount?>,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<List<MatchSummary>>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // Name and photo are read from the shared account state when this runs, not when the
        // lambda was built; if the state holds no account, the name falls back to an empty string
        // and the photo to null.
        serverHistoryRepository.syncLegacyHistory(
            accountId = accountId,
            displayName = accountState.value?.displayName.orEmpty(),
            photoUrl = accountState.value?.photoUrl,
            history = matchHistoryStore.load(accountId)
        )
        return serverHistoryRepository.matchHistory(accountId)
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return LoadSyncedMatchHistoryLambda(
            serverHistoryRepository,
            accountId,
            matchHistoryStore,
            accountState,
            completion as Continuation<Any?>
        )
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<List<MatchSummary>>): Any? {
        return (create(p1, p2) as LoadSyncedMatchHistoryLambda).invokeSuspend(Result.success(Unit))
    }
}
