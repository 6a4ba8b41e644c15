/*
 * Computes coin payouts for a ranked match: the players' stakes form a pool, 15 percent is
 * retained, rounded down, and the best-ranked players share the rest according to table size.
 */
package com.renbebex.data

object CoinRewardCalculator {
  const val SYSTEM_FEE_PERCENT = 15

  fun calculate(
    stakePerPlayer: Long,
    rankedPlayers: List<PlayerStanding>,
    maximumPlayers: Int = 12,
  ): CoinRewardSummary {
    require(stakePerPlayer >= 0) { "Mức cược không hợp lệ." }

    val sorted = rankedPlayers.sortedBy { it.rank }
    val playerCount = sorted.size
    val totalPool = stakePerPlayer * playerCount
    // Integer division drops fractions: five players staking 10 give a pool of 50, retained
    // 750/100 = 7, distributable 43.
    val retained = totalPool * SYSTEM_FEE_PERCENT / 100L
    val distributable = totalPool - retained
    val winnerCount = when (maximumPlayers) {
      2 -> 1
      3 -> 2
      else -> (playerCount + 1) / 2
    }.coerceAtMost(playerCount)
    // A zero stake yields no payouts, though winnerCount still reports the computed number.
    val winners = if (stakePerPlayer == 0L) emptyList() else sorted.take(winnerCount)
    val payouts = winners.mapIndexed { index, player ->
      val amount = when {
        // A sole winner, as at every two-seat table or alone at three seats, takes the whole
        // distributable pool.
        winners.size == 1 -> distributable
        // Three seats: a stake of 100 with three players gives a pool of 300, distributable 255,
        // first place 210 and second 45.
        maximumPlayers == 3 && index == 0 -> totalPool * 70L / 100L
        maximumPlayers == 3 && index == 1 -> distributable - totalPool * 70L / 100L
        else -> {
          // Even split; the leftover coins go one each to the best-ranked winners.
          val base = if (winners.isEmpty()) 0L else distributable / winners.size
          // In the five-player example, three winners split 43 as base 14 with remainder 1, so the
          // payouts are 15, 14 and 14.
          val remainder = if (winners.isEmpty()) 0 else (distributable % winners.size).toInt()
          base + if (index < remainder) 1L else 0L
        }
      }
      CoinRewardPayout(
        accountId = player.accountId,
        displayName = player.displayName,
        rank = player.rank,
        amount = amount,
      )
    }
    return CoinRewardSummary(
      participantCount = playerCount,
      totalPool = totalPool,
      retainedBySystem = retained,
      distributablePool = distributable,
      winnerCount = winnerCount,
      payouts = payouts,
    )
  }
}
