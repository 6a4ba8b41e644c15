/*
 * Coroutine body that uploads the locally stored match history for an account to the server, then
 * returns the server's match history for that account. The upload runs first, and a throw from it
 * stops the read. invoke copies it through create and runs it once with a successful input.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.renbebex.ui

import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.MatchHistoryStore
import com.renbebex.data.MatchSummary
import com.renbebex.data.ServerMatchHistoryRepository
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

internal class SyncMatchHistoryLambda(
    private val serverHistoryRepository: ServerMatchHistoryRepository,
    private val accountId: String,
    private val currentAccount: AuthenticatedAccount,
    private val matchHistoryStore: MatchHistoryStore,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<List<MatchSummary>>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // Name and photo come from the account captured when the lambda was built, while the id is
        // a separate field, so the two are not checked against each other here.
        serverHistoryRepository.syncLegacyHistory(
            accountId = accountId,
            displayName = currentAccount.displayName,
            photoUrl = currentAccount.photoUrl,
            history = matchHistoryStore.load(accountId)
        )
        return serverHistoryRepository.matchHistory(accountId)
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return SyncMatchHistoryLambda(
            serverHistoryRepository,
            accountId,
            currentAccount,
            matchHistoryStore,
            completion as Continuation<Any?>
        )
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<List<MatchSummary>>): Any? {
        return (create(p1, p2) as SyncMatchHistoryLambda).invokeSuspend(Result.success(Unit))
    }
}
