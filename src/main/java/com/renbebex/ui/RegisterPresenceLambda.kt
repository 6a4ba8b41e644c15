/*
 * Coroutine body that registers the signed-in account's presence with the socket repository,
 * sending its subject as account id, its name and photo, and the given token as the Firebase ID
 * token, then finishes with Unit. invoke copies it through create and runs it once with a
 * successful input.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.renbebex.ui

import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.SocketGameRepository
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

internal class RegisterPresenceLambda(
    private val repository: SocketGameRepository,
    private val account: AuthenticatedAccount,
    private val token: String,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows any failure passed in, so nothing is registered in that case.
        result.getOrThrow()
        repository.registerPresence(
            accountId = account.subject,
            displayName = account.displayName,
            photoUrl = account.photoUrl,
            firebaseIdToken = token
        )
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return RegisterPresenceLambda(repository, account, token, completion as Continuation<Any?>)
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as RegisterPresenceLambda).invokeSuspend(Result.success(Unit))
    }
}
