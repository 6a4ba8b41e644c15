/*
 * Uploads two matches of a fresh player through ServerMatchHistoryRepository.syncLegacyHistory. It
 * then reads them back from the GameServerStub server through matchHistory and through leaderboard
 * over a time window.
 */
package com.renbebex.data

import com.renbebex.testing.GameServerStub
import com.renbebex.testing.TestAccount
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric although no Android class is called: a plain test that loads android.os.Build outside
// the sandbox (kotlinx.coroutines does) breaks the Robolectric tests that run after it in this JVM.
@RunWith(RobolectricTestRunner::class)
class ServerMatchHistoryRepositoryTest {
    @get:Rule
    val server = GameServerStub

    @Test
    fun syncedHistoryComesBackNewestFirstAndCountsOnTheLeaderboardInsideItsWindow() {
        val player = TestAccount("Người chơi")
        val rival = TestAccount("Đối thủ")
        val repository = ServerMatchHistoryRepository()
        // Played in January 1970, a window no other test's matches fall into.
        val lost = MatchSummary(
            id = "match-${UUID.randomUUID()}",
            roomName = "Phòng cũ",
            score = 1_200,
            playedAtEpochMillis = 1_000_000,
            winnerAccountId = rival.id,
            winnerDisplayName = rival.displayName,
            playerRank = 2,
            stakePerPlayer = 100,
            coinChange = -100,
            players = listOf(
                MatchParticipantSummary(rival.id, rival.displayName, 3_000, 1),
                MatchParticipantSummary(player.id, player.displayName, 1_200, 2),
            ),
        )
        // Same room and stake, one later in time, with the player as winner: rank 1 and a coin
        // change of 70.
        val won = lost.copy(
            id = "match-${UUID.randomUUID()}",
            playedAtEpochMillis = 2_000_000,
            winnerAccountId = player.id,
            winnerDisplayName = player.displayName,
            playerRank = 1,
            coinChange = 70,
        )
        repository.syncLegacyHistory(player.id, player.displayName, null, listOf(lost, won))

        val history = repository.matchHistory(player.id)
        // Newest first: won at 2,000,000 ms comes before lost at 1,000,000 ms.
        assertEquals(listOf(won.id, lost.id), history.map { it.id })
        // The label is formed on reading, so only that field is taken from the result; every other
        // field must return as it was sent.
        assertEquals(lost.copy(playedAtLabel = history[1].playedAtLabel), history[1])
        // The window 1,500,000 to 2,500,000 holds only the won match, so the rival, whose win is
        // at 1,000,000, does not appear.
        assertEquals(
            listOf(MatchLeaderboardEntry(player.id, player.displayName, null, 1)),
            repository.leaderboard(1_500_000, 2_500_000),
        )
    }
}
