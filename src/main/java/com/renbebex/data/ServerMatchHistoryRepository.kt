/*
 * Fetches and uploads match history, and fetches a leaderboard, through a Socket.IO server,
 * turning JSON payloads into MatchSummary, MatchParticipantSummary and MatchLeaderboardEntry
 * lists. Each public method builds a payload and goes through request. request opens a new socket
 * for each call, blocks the calling thread until the connect and the acknowledgement arrive or
 * time out, and throws on any failure. Parsing skips malformed entries instead of failing the
 * whole list, and blank or literal "null" strings count as absent.
 */
package com.renbebex.data

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.Polling
import io.socket.engineio.client.transports.WebSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class ServerMatchHistoryRepository {
    /**
     * Returns the account's history with the newest first. Entries that are not objects or have no
     * id are dropped, and missing fields fall back to defaults such as 20 questions or epoch 0.
     */
    fun matchHistory(accountId: String): List<MatchSummary> {
        val response = request(
            "history:get",
            JSONObject().put("accountId", accountId)
        )
        val array = response.optJSONArray("history") ?: JSONArray()
        val history = mutableListOf<MatchSummary>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // Blank or missing ids are skipped, because id is also the key used for de-duplication
            // below.
            val id = item.optString("id").ifBlank { null } ?: continue
            // playerRank defaults to -1, and any value of 0 or below becomes null, so 0 gives null
            // and 3 gives 3. coinChange is null only when the key is missing or JSON null, so a
            // real 0 stays 0.
            history += MatchSummary(
                id = id,
                roomName = item.optString("roomName", "RenbeBex"),
                score = item.optInt("score"),
                questionCount = item.optInt("questionCount", 20),
                playedAtLabel = item.optString("playedAtLabel", ""),
                playedAtEpochMillis = item.optLong("playedAtEpochMillis", 0L),
                winnerAccountId = item.optNullableString("winnerAccountId"),
                winnerDisplayName = item.optNullableString("winnerDisplayName"),
                winnerPhotoUrl = item.optNullableString("winnerPhotoUrl"),
                playerRank = item.optInt("playerRank", -1).takeIf { it > 0 },
                stakePerPlayer = item.optLong("stakePerPlayer", 0),
                coinChange = if (item.has("coinChange") && !item.isNull("coinChange")) {
                    item.optLong("coinChange")
                } else {
                    null
                },
                players = item.optJSONArray("players").toMatchParticipants()
            )
        }
        // distinctBy keeps the first entry for each id, and the sort then orders by timestamp
        // descending. Entries with no playedAtEpochMillis read as 0 and end up last.
        return history.distinctBy { it.id }.sortedByDescending { it.playedAtEpochMillis }
    }

    /**
     * Uploads summaries held on the device for the account. An empty list returns without opening
     * a connection, and playedAtLabel is never sent.
     */
    fun syncLegacyHistory(
        accountId: String,
        displayName: String,
        photoUrl: String?,
        history: List<MatchSummary>
    ) {
        if (history.isEmpty()) return

        val historyArray = JSONArray()
        history.forEach { summary ->
            val playersArray = JSONArray()
            summary.players.forEach { player ->
                playersArray.put(
                    JSONObject()
                        .put("accountId", player.accountId)
                        .put("displayName", player.displayName)
                        .put("score", player.score)
                        .put("rank", player.rank)
                        .put("photoUrl", player.photoUrl)
                )
            }
            // JSONObject.put with a null value stores no key, so null winner fields, playerRank
            // and coinChange are left out. matchHistory reads those missing keys back as null, so
            // they stay absent after a round trip.
            historyArray.put(
                JSONObject()
                    .put("id", summary.id)
                    .put("roomName", summary.roomName)
                    .put("score", summary.score)
                    .put("questionCount", summary.questionCount)
                    .put("playedAtEpochMillis", summary.playedAtEpochMillis)
                    .put("winnerAccountId", summary.winnerAccountId)
                    .put("winnerDisplayName", summary.winnerDisplayName)
                    .put("winnerPhotoUrl", summary.winnerPhotoUrl)
                    .put("playerRank", summary.playerRank)
                    .put("stakePerPlayer", summary.stakePerPlayer)
                    .put("coinChange", summary.coinChange)
                    .put("players", playersArray)
            )
        }

        // The acknowledgement body is discarded. A failure surfaces only as the exception that
        // request throws.
        request(
            "history:sync",
            JSONObject()
                .put("accountId", accountId)
                .put("displayName", displayName)
                .put("photoUrl", photoUrl)
                .put("history", historyArray)
        )
    }

    /**
     * Returns entries in the order the server sends them and skips those without an accountId.
     * totalWins falls back to points when that key is absent.
     */
    fun leaderboard(startEpochMillis: Long, endEpochMillis: Long): List<MatchLeaderboardEntry> {
        val response = request(
            "leaderboard:get",
            JSONObject()
                .put("startEpochMillis", startEpochMillis)
                .put("endEpochMillis", endEpochMillis)
        )
        val array = response.optJSONArray("entries") ?: JSONArray()
        val entries = mutableListOf<MatchLeaderboardEntry>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val accountId = item.optString("accountId").ifBlank { null } ?: continue
            entries += MatchLeaderboardEntry(
                accountId = accountId,
                displayName = item.optString("displayName", "Nguoi choi"),
                photoUrl = item.optNullableString("photoUrl"),
                points = item.optInt("points"),
                totalWins = item.optInt("totalWins", item.optInt("points"))
            )
        }
        return entries
    }

    /**
     * Blocks the caller for up to TIMEOUT_SECONDS while connecting and again while waiting for the
     * acknowledgement, so about 16 seconds in the worst case. It must therefore run on a thread
     * that is allowed to block. Reconnection is off, so a failed connect ends the call instead of
     * retrying.
     */
    private fun request(event: String, payload: JSONObject): JSONObject {
        val socket = IO.socket(
            SERVER_URL,
            IO.Options.builder()
                .setTransports(arrayOf(WebSocket.NAME, Polling.NAME))
                .setReconnection(false)
                .build()
        )
        try {
            val connected = CountDownLatch(1)
            // The listener is registered before connect so that the connect event cannot fire
            // before the listener is in place.
            socket.once(Socket.EVENT_CONNECT) { connected.countDown() }
            socket.connect()
            if (!connected.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw IllegalStateException("Could not connect to the match history server.")
            }

            val responseLatch = CountDownLatch(1)
            var response: JSONObject? = null
            socket.emit(
                event,
                payload,
                Ack { args ->
                    response = args.firstOrNull() as? JSONObject
                    responseLatch.countDown()
                }
            )
            if (!responseLatch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw IllegalStateException("The server did not respond to $event.")
            }
            val body = response ?: throw IllegalStateException("The server returned an invalid response.")
            // A body without ok=true counts as a failure, and its message, if present, becomes the
            // exception text.
            if (!body.optBoolean("ok")) {
                throw IllegalStateException(body.optString("message", "Request failed."))
            }
            return body
        } finally {
            // Runs on every path, including timeouts and server errors, so each call releases its
            // own socket.
            socket.disconnect()
            socket.close()
        }
    }

    /**
     * A null array yields an empty list. Each participant needs a non-blank accountId and a
     * positive rank. rank is used whenever that key is present, and playerRank only when it is
     * not. For example, {"playerRank":2} gives rank 2, while {"rank":0,"playerRank":2} gives 0 and
     * is dropped.
     */
    private fun JSONArray?.toMatchParticipants(): List<MatchParticipantSummary> {
        val participants = mutableListOf<MatchParticipantSummary>()
        if (this == null) return participants

        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            val accountId = item.optString("accountId").ifBlank { null } ?: continue
            val rank = item.optInt("rank", item.optInt("playerRank", 0)).takeIf { it > 0 } ?: continue
            participants += MatchParticipantSummary(
                accountId = accountId,
                displayName = item.optString("displayName", "Người chơi"),
                score = item.optInt("score", 0),
                rank = rank,
                photoUrl = item.optString("photoUrl").takeIf { it.isNotBlank() && it != "null" }
            )
        }
        return participants
    }

    companion object {
        private val SERVER_URL = serverAddress("https://server.example")
        /**
         * Applied separately to the connect wait and to the acknowledgement wait.
         */
        private const val TIMEOUT_SECONDS = 8L
    }
}

/**
 * Returns null for a missing, blank or literal "null" value, which optString can produce for a
 * JSON null.
 */
internal fun JSONObject.optNullableString(name: String): String? {
    return optString(name).takeIf { it.isNotBlank() && it != "null" }
}
