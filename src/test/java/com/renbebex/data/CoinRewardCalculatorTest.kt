package com.renbebex.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CoinRewardCalculatorTest {
    /** p1 is ranked first; handed over worst first to show the order comes from the rank. */
    private fun standings(count: Int) =
        (count downTo 1).map { PlayerStanding("p$it", "Người $it", score = (count - it) * 100, rank = it) }

    private fun payouts(summary: CoinRewardSummary) = summary.payouts.map { it.accountId to it.amount }

    @Test
    fun twoSeatTablePaysTheWholeDistributablePoolToTheWinner() {
        val summary = CoinRewardCalculator.calculate(500, standings(2), maximumPlayers = 2)
        assertEquals(1_000, summary.totalPool)
        assertEquals(150, summary.retainedBySystem)
        assertEquals(listOf("p1" to 850L), payouts(summary))
    }

    @Test
    fun threeSeatTablePaysSeventyPercentOfTheGrossPoolToFirstAndTheRestToSecond() {
        val summary = CoinRewardCalculator.calculate(1_000, standings(3), maximumPlayers = 3)
        assertEquals(2_550, summary.distributablePool)
        assertEquals(listOf("p1" to 2_100L, "p2" to 450L), payouts(summary))
        // Alone at the table, the winner takes the whole distributable pool.
        val alone = CoinRewardCalculator.calculate(1_000, standings(1), maximumPlayers = 3)
        assertEquals(listOf("p1" to 850L), payouts(alone))
    }

    @Test
    fun twelveSeatTableSplitsAmongTheTopHalfWithLeftoversToTheBestRanks() {
        // 5 players at 100: pool 500, fee 75, and 425 over 3 winners.
        val summary = CoinRewardCalculator.calculate(100, standings(5), maximumPlayers = 12)
        assertEquals(75, summary.retainedBySystem)
        assertEquals(3, summary.winnerCount)
        assertEquals(listOf("p1" to 142L, "p2" to 142L, "p3" to 141L), payouts(summary))
        assertEquals(listOf(1, 2, 3), summary.payouts.map { it.rank })
    }

    @Test
    fun feeIsFifteenPercentRoundedDown() {
        // Pool 35: the fee of 5.25 rounds down to 5, and the 30 left is paid out in full.
        val summary = CoinRewardCalculator.calculate(7, standings(5))
        assertEquals(5, summary.retainedBySystem)
        assertEquals(30, summary.distributablePool)
        assertEquals(30, summary.payouts.sumOf { it.amount })
    }

    @Test
    fun zeroStakePaysNobodyAndANegativeStakeIsRefused() {
        val summary = CoinRewardCalculator.calculate(0, standings(4))
        assertEquals(0, summary.totalPool)
        assertEquals(emptyList<CoinRewardPayout>(), summary.payouts)
        assertThrows(IllegalArgumentException::class.java) { CoinRewardCalculator.calculate(-1, standings(4)) }
    }
}
