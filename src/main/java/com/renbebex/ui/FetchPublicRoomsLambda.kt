/*
 * Coroutine body that returns the socket repository's public room list as its result. invoke makes
 * a copy through create and runs it once with a successful input.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.renbebex.ui

import com.renbebex.data.GameRoom
import com.renbebex.data.SocketGameRepository
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

internal class FetchPublicRoomsLambda(
    private val repository: SocketGameRepository,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<List<GameRoom>>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows any failure passed in before touching the repository.
        result.getOrThrow()
        return repository.publicRooms()
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Keeps the same repository; the scope value is not used.
        return FetchPublicRoomsLambda(repository, completion as Continuation<Any?>)
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<List<GameRoom>>): Any? {
        return (create(p1, p2) as FetchPublicRoomsLambda).invokeSuspend(Result.success(Unit))
    }
}
