/*
 * Declines an incoming room invite; any exception thrown by the repository call is caught and
 * discarded.
 */
package com.renbebex.ui

import com.renbebex.data.IncomingRoomInvite
import com.renbebex.data.SocketGameRepository

internal fun declineRoomInvite(
    repository: SocketGameRepository,
    invite: IncomingRoomInvite
) {
    runCatching { repository.respondToRoomInvite(invite = invite, accept = false, player = null) }
}
