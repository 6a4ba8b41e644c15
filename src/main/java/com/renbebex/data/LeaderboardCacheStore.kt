/*
 * Caches leaderboard entries for each period in private shared preferences, stored as a JSON array
 * string. save replaces the list under that period's key, and load reads it back. load returns an
 * empty list when nothing is stored or the text does not parse.
 */
package com.renbebex.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class LeaderboardCacheStore(context: Context) {
    private val preferences = context
        .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun load(period: String): List<MatchLeaderboardEntry> {
        val raw = preferences.getString(key(period), null) ?: return emptyList()
        val array = runCatching {
            JSONArray(raw)
        }.getOrNull() ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                // Items that are not objects, and entries with a blank accountId, are skipped: the
                // continue inside the constructor arguments moves on to the next index.
                val item = array.optJSONObject(index) ?: continue
                add(
                    MatchLeaderboardEntry(
                        accountId = item.optString("accountId")
                            .takeIf { it.isNotBlank() } ?: continue,
                        displayName = item.optString("displayName", "Nguoi choi"),
                        photoUrl = item.optString("photoUrl").takeIf {
                            // A literal "null" string counts as no photo, the same as a blank one.
                            it.isNotBlank() && it != "null"
                        },
                        points = item.optInt("points"),
                        totalWins = item.optInt("totalWins", item.optInt("points"))
                    )
                )
            }
        }
    }

    fun save(period: String, entries: List<MatchLeaderboardEntry>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(
                JSONObject()
                    .put("accountId", entry.accountId)
                    .put("displayName", entry.displayName)
                    .put("photoUrl", entry.photoUrl)
                    .put("points", entry.points)
                    .put("totalWins", entry.totalWins)
            )
        }
        // apply() writes in the background and overwrites any earlier list for this period.
        preferences.edit()
            .putString(key(period), array.toString())
            .apply()
    }

    /**
     * Lowercasing makes "Weekly" and "weekly" share one stored list.
     */
    private fun key(period: String): String = "period_${period.lowercase()}"

    private companion object {
        const val PREF_NAME = "renbebex_leaderboard_cache"
    }
}
