/*
 * Captures a query and token now so that calling the object later asks the repository's
 * searchDirectUsers for invitees.
 */
package com.renbebex.ui

import com.renbebex.data.OnlineRoomInvitee
import com.renbebex.data.SocketGameRepository

internal class SearchDirectUsersAction(
    private val repository: SocketGameRepository,
    private val query: String,
    private val token: String,
) {
    suspend operator fun invoke(): List<OnlineRoomInvitee> =
        repository.searchDirectUsers(query, token)
}
