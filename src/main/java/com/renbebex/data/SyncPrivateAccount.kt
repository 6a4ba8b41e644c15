/*
 * Re-registers the private account, merges the returned direct messages and advances the cursor;
 * any failure is logged instead of thrown.
 */
package com.renbebex.data

import android.util.Log
import kotlin.math.max
import org.json.JSONObject

internal suspend fun SocketGameRepository.syncPrivateAccount(
    profile: JSONObject
) {
    runCatching {
        // The profile is copied through its JSON text, so adding the cursor leaves the caller's
        // object unchanged.
        val payload = JSONObject(profile.toString()).put(
            "directMessagesCursor",
            directMessagesCursor
        )
        val snapshot = request("direct:account:register", payload)
        mergeDirectMessages(snapshot.optJSONArray("directMessages"))
        // max keeps the cursor from moving backwards when the server reports an older value.
        directMessagesCursor = max(
            directMessagesCursor,
            snapshot.optLong("cursor", directMessagesCursor)
        )
        // The remaining pages are fetched by syncDirectMessages.
        if (snapshot.optBoolean("hasMore")) {
            syncDirectMessages(profile.optString("firebaseIdToken"))
        }
    }.onFailure { error ->
        Log.w("RenbeBexRoom", "private account reconnect sync failed", error)
    }
}
