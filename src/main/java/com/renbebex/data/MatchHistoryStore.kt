/*
 * Keeps each account's match history as one JSON array string in a private SharedPreferences file,
 * under a key built from the account id. save turns every summary and its participants into JSON
 * and overwrites that string; load parses it back, filling in defaults for missing fields. A
 * missing key or malformed JSON makes load return an empty list instead of failing. Both methods
 * must use the same key format from preferenceKey.
 */
package com.renbebex.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class MatchHistoryStore(context: Context) {
    private val preferences = context.getSharedPreferences("renbebex_match_history", Context.MODE_PRIVATE)

    fun load(accountId: String): List<MatchSummary> {
        // If nothing was ever saved for this account, the result is an empty list.
        val raw = preferences.getString(preferenceKey(accountId), null) ?: return emptyList()
        // runCatching turns a corrupt stored string into an empty history instead of an exception.
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Entries with a missing or blank id are skipped silently, so the list can be
                // shorter than the stored array.
                val id = item.optString("id").takeIf { it.isNotBlank() } ?: continue
                add(
                    MatchSummary(
                        id = id,
                        roomName = item.optString("roomName", "RenbeBex"),
                        score = item.optInt("score"),
                        questionCount = item.optInt("questionCount", 20),
                        playedAtLabel = item.optString("playedAtLabel", "Chưa rõ thời gian"),
                        playedAtEpochMillis = item.optLong("playedAtEpochMillis", 0L),
                        winnerAccountId = item.optString("winnerAccountId").takeIf { it.isNotBlank() && it != "null" },
                        winnerDisplayName = item.optString("winnerDisplayName").takeIf { it.isNotBlank() && it != "null" },
                        winnerPhotoUrl = item.optString("winnerPhotoUrl").takeIf { it.isNotBlank() && it != "null" },
                        playerRank = item.optInt("playerRank", -1).takeIf { it > 0 },
                        stakePerPlayer = item.optLong("stakePerPlayer", 0L),
                        coinChange = if (item.has("coinChange") && !item.isNull("coinChange")) {
                            item.optLong("coinChange")
                        } else {
                            // A missing or JSON-null coinChange stays null, so "unknown" is kept
                            // apart from a real change of 0.
                            null
                        },
                        players = item.optJSONArray("players").toMatchParticipants()
                    )
                )
            }
        }
    }

    /**
     * Replaces the whole stored history for the account with this list; nothing is merged.
     * org.json's put removes the key when the value is null, so null winner, rank and coinChange
     * fields are left out and load falls back to its defaults for them.
     */
    fun save(accountId: String, history: List<MatchSummary>) {
        val array = JSONArray()
        history.forEach { summary ->
            array.put(
                JSONObject()
                    .put("id", summary.id)
                    .put("roomName", summary.roomName)
                    .put("score", summary.score)
                    .put("questionCount", summary.questionCount)
                    .put("playedAtLabel", summary.playedAtLabel)
                    .put("playedAtEpochMillis", summary.playedAtEpochMillis)
                    .put("winnerAccountId", summary.winnerAccountId)
                    .put("winnerDisplayName", summary.winnerDisplayName)
                    .put("winnerPhotoUrl", summary.winnerPhotoUrl)
                    .put("playerRank", summary.playerRank)
                    .put("stakePerPlayer", summary.stakePerPlayer)
                    .put("coinChange", summary.coinChange)
                    .put(
                        "players",
                        JSONArray().also { participants ->
                            summary.players.forEach { participant ->
                                participants.put(
                                    JSONObject()
                                        .put("accountId", participant.accountId)
                                        .put("displayName", participant.displayName)
                                        .put("score", participant.score)
                                        .put("rank", participant.rank)
                                        .put("photoUrl", participant.photoUrl)
                                )
                            }
                        }
                    )
            )
        }
        // apply commits the edit asynchronously, so the call does not wait for the write to disk.
        preferences.edit().putString(preferenceKey(accountId), array.toString()).apply()
    }

    /**
     * For example, account id "42" maps to the key "account_42_history".
     */
    private fun preferenceKey(accountId: String): String = "account_${accountId}_history"

    /**
     * A missing "players" array yields an empty participant list.
     */
    private fun JSONArray?.toMatchParticipants(): List<MatchParticipantSummary> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                val accountId = item.optString("accountId").takeIf { it.isNotBlank() } ?: continue
                // Reads "rank" first and falls back to "playerRank", then to 0. For example, an
                // object with only playerRank 2 gets rank 2.
                val rank = item.optInt("rank", item.optInt("playerRank", 0))
                // Participants without a positive rank are dropped, so a saved participant with
                // rank 0 does not come back after a reload.
                if (rank <= 0) continue
                add(
                    MatchParticipantSummary(
                        accountId = accountId,
                        displayName = item.optString("displayName", "Người chơi"),
                        score = item.optInt("score", 0),
                        rank = rank,
                        photoUrl = item.optString("photoUrl").takeIf { it.isNotBlank() && it != "null" }
                    )
                )
            }
        }
    }
}
