/*
 * Coroutine body that removes the given account from a room through the socket repository,
 * identifying the room by id and the player by subject, and finishes with Unit. invoke copies it
 * through create and runs it once with a successful input.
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

internal class LeaveRandomRoomLambda(
    private val repository: SocketGameRepository,
    private val room: GameRoom,
    private val player: AuthenticatedAccount,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failure passed in is rethrown here, so the leave request is not sent.
        result.getOrThrow()
        // Uses the two-argument leaveRoom with no wallet authorization, unlike
        // LeaveRoomRemotelyLambda. The player's subject is used as the account id.
        repository.leaveRoom(
            roomId = room.id,
            accountId = player.subject
        )
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // The copy keeps the same room and player; only the completion changes.
        return LeaveRandomRoomLambda(repository, room, player, completion as Continuation<Any?>)
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as LeaveRandomRoomLambda).invokeSuspend(Result.success(Unit))
    }
}
