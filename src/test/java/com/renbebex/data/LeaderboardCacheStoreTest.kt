/*
 * Checks that LeaderboardCacheStore keeps entries per period in shared preferences and reads them
 * back. Period names match whatever their case, and a later save replaces the earlier list. A
 * second store on the same context sees earlier saves.
 */
package com.renbebex.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LeaderboardCacheStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = LeaderboardCacheStore(context)

    private val first = MatchLeaderboardEntry("a", "An", "https://example.com/a.png", points = 30, totalWins = 12)
    private val second = MatchLeaderboardEntry("b", "Bảo", null, points = 20)

    @Test
    fun entriesReadBackPerPeriodWhateverItsCase() {
        store.save("WEEK", listOf(first, second))
        // A new store instance reads what the first one saved, even with the period written in
        // another case.
        assertEquals(listOf(first, second), LeaderboardCacheStore(context).load("week"))
        assertEquals(emptyList<MatchLeaderboardEntry>(), store.load("MONTH"))

        // Saving under "Week" replaces the list saved under "WEEK".
        store.save("Week", listOf(second))
        assertEquals(listOf(second), store.load("WEEK"))
    }

    @Test
    fun entriesWithoutAccountAreSkippedAndMissingFieldsTakeDefaults() {
        // The entry with a blank accountId does not come back.
        store.save("DAY", listOf(MatchLeaderboardEntry(" ", "Trống", null, 5), first))
        assertEquals(listOf(first), store.load("DAY"))

        val preferences = context.getSharedPreferences("renbebex_leaderboard_cache", Context.MODE_PRIVATE)
        // Raw JSON is written under period_day. The missing display name becomes "Nguoi choi", the
        // fifth field takes the points value 7, and the bare string element is skipped.
        preferences.edit().putString("period_day", """[{"accountId": "c", "points": 7}, "c"]""").commit()
        assertEquals(listOf(MatchLeaderboardEntry("c", "Nguoi choi", null, 7, 7)), store.load("DAY"))
        // A JSON object in place of an array loads as an empty list.
        preferences.edit().putString("period_day", "{}").commit()
        assertEquals(emptyList<MatchLeaderboardEntry>(), store.load("DAY"))
    }
}
