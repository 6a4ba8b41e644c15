/*
 * Coroutine body that joins the candidate room by its code, sending the signed-in account as a
 * room player, and returns the room the repository hands back. invoke builds a fresh copy through
 * create and runs it once with a successful input.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.renbebex.ui

import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.GameRoom
import com.renbebex.data.RoomPlayer
import com.renbebex.data.SocketGameRepository
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

internal class JoinCandidateRoomLambda(
    private val repository: SocketGameRepository,
    private val candidate: GameRoom,
    private val player: AuthenticatedAccount,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<GameRoom>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // The player record is built from the account: subject becomes the account id, and display
        // name and photo URL are passed through unchanged.
        return repository.joinRoom(
            code = candidate.code,
            player = RoomPlayer(
                accountId = player.subject,
                displayName = player.displayName,
                photoUrl = player.photoUrl
            )
        )
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return JoinCandidateRoomLambda(repository, candidate, player, completion as Continuation<Any?>)
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<GameRoom>): Any? {
        return (create(p1, p2) as JoinCandidateRoomLambda).invokeSuspend(Result.success(Unit))
    }
}
