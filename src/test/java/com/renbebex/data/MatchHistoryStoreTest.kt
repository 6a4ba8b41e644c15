/*
 * Checks that MatchHistoryStore keeps each account's match list in SharedPreferences and reads it
 * back. It covers a round trip through a second store on the same context, the dropping of
 * blank-id entries and of participants with a blank account id or a rank of 0, and the defaults
 * used when stored text is not JSON or lacks fields.
 */
package com.renbebex.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatchHistoryStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = MatchHistoryStore(context)

    private val winner = MatchParticipantSummary("a", "An", 1_500, 1, "https://example.com/a.png")
    private val second = MatchParticipantSummary("b", "Bảo", 900, 2)
    private val full = MatchSummary(
        id = "m1",
        roomName = "Phòng 123456",
        score = 1_500,
        questionCount = 20,
        playedAtLabel = "Hôm nay",
        playedAtEpochMillis = 1_700_000_000_000,
        winnerAccountId = "a",
        winnerDisplayName = "An",
        winnerPhotoUrl = "https://example.com/a.png",
        playerRank = 1,
        stakePerPlayer = 200,
        coinChange = 170,
        players = listOf(winner, second),
    )

    /** No winner, rank or coin change recorded. */
    private val bare = MatchSummary(id = "m2", roomName = "Phòng", score = 0, playedAtEpochMillis = 0)

    @Test
    fun historyReadsBackAsSavedPerAccount() {
        // The third entry differs from bare only in its id and a coinChange of 0, so equality
        // shows that a zero change reads back distinct from none.
        val history = listOf(full, bare, bare.copy(id = "m3", coinChange = 0))
        store.save("a", history)
        // A new MatchHistoryStore reads the list, so the data lives in the preferences file and
        // not in the instance that saved it.
        assertEquals(history, MatchHistoryStore(context).load("a"))
        assertEquals(emptyList<MatchSummary>(), store.load("b"))

        // A second save replaces the account's list; it does not append to it.
        store.save("a", listOf(bare))
        assertEquals(listOf(bare), store.load("a"))
    }

    @Test
    fun entriesWithoutIdAndParticipantsWithoutAccountOrRankAreSkipped() {
        val unnamed = MatchParticipantSummary(" ", "Vô danh", 10, 3)
        val unranked = MatchParticipantSummary("c", "Chi", 10, 0)
        // The blank-id entry is dropped whole, while the other keeps only winner and second, in
        // their saved order, which makes it equal to full again.
        store.save("a", listOf(bare.copy(id = " "), full.copy(players = listOf(unnamed, winner, unranked, second))))
        assertEquals(listOf(full), store.load("a"))
    }

    @Test
    fun unreadableTextGivesNothingAndMissingFieldsTakeDefaults() {
        val preferences = context.getSharedPreferences("renbebex_match_history", Context.MODE_PRIVATE)
        // commit() writes at once, so the following load already sees the text that load("a")
        // reads under this key.
        preferences.edit().putString("account_a_history", "không phải JSON").commit()
        assertEquals(emptyList<MatchSummary>(), store.load("a"))

        // Older entries named a participant's rank "playerRank".
        val stored = """[{"id": "m9", "playerRank": 0, "players": [{"accountId": "b", "playerRank": 2}]}, 5]"""
        preferences.edit().putString("account_a_history", stored).commit()
        // The missing fields come back as the defaults shown: room name, display name, score 0 and
        // time 0.
        val expected = MatchSummary(
            id = "m9",
            roomName = "RenbeBex",
            score = 0,
            playedAtEpochMillis = 0,
            players = listOf(MatchParticipantSummary("b", "Người chơi", 0, 2)),
        )
        assertEquals(listOf(expected), store.load("a"))
    }
}
