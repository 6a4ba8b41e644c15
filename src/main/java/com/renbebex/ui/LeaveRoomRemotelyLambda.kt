/*
 * Coroutine body that asks the socket repository to remove an account from a room by id,
 * forwarding an optional wallet authorization, and finishes with Unit. invoke copies it through
 * create and runs it once with a successful input.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.renbebex.ui

import com.renbebex.data.CoinWalletAuthorization
import com.renbebex.data.SocketGameRepository
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * walletAuthorization may be null; it is passed to leaveRoom as given, with no check here.
 */
internal class LeaveRoomRemotelyLambda(
    private val repository: SocketGameRepository,
    private val roomId: String,
    private val accountId: String,
    private val walletAuthorization: CoinWalletAuthorization?,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        repository.leaveRoom(roomId, accountId, walletAuthorization)
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // The scope value is ignored; the same room, account and authorization go into the copy.
        return LeaveRoomRemotelyLambda(repository, roomId, accountId, walletAuthorization, completion as Continuation<Any?>)
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as LeaveRoomRemotelyLambda).invokeSuspend(Result.success(Unit))
    }
}
