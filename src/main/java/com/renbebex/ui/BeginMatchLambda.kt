/*
 * Coroutine body that asks the socket repository to start a realtime match for the captured room
 * and signed-in account. invoke copies it through create and runs invokeSuspend once, which makes
 * the call and finishes with Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.renbebex.ui

import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.GameRoom
import com.renbebex.data.SocketGameRepository
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

internal class BeginMatchLambda(
    private val repository: SocketGameRepository,
    private val room: GameRoom,
    private val signedInAccount: AuthenticatedAccount,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows a failure passed in; invoke always passes success, so the call below runs.
        result.getOrThrow()
        repository.startRealtimeMatch(
            roomId = room.id,
            accountId = signedInAccount.subject
        )
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // The scope argument is ignored; only the new completion differs from this copy.
        return BeginMatchLambda(repository, room, signedInAccount, completion as Continuation<Any?>)
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as BeginMatchLambda).invokeSuspend(Result.success(Unit))
    }
}
