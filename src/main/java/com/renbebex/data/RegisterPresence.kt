/*
 * Registers presence with the server and silently discards any request failure.
 */
package com.renbebex.data

import org.json.JSONObject

internal suspend fun SocketGameRepository.registerPresence(
    profile: JSONObject
) {
    runCatching { request("presence:register", profile) }
}
