/*
 * Sends a decline for an expired room invite and logs any failure as a warning.
 */
package com.renbebex.ui

import android.util.Log
import com.renbebex.data.IncomingRoomInvite
import com.renbebex.data.SocketGameRepository

internal suspend fun declineExpiredInvite(
    repository: SocketGameRepository,
    invite: IncomingRoomInvite
) {
    // Errors are caught here and never rethrown, so the caller carries on.
    runCatching {
        repository.respondToRoomInvite(
            invite,
            false,
            null
        )
    }.onFailure { error ->
        Log.w("RenbeBexInvite", "Could not auto-decline expired room invite", error)
    }
}
