package com.renbebex.data

/**
 * Result of one reward calculation: pool, system share, distributable coins, winners and payouts.
 */
data class CoinRewardSummary(
  val participantCount: Int,
  val totalPool: Long,
  val retainedBySystem: Long,
  val distributablePool: Long,
  val winnerCount: Int,
  val payouts: List<CoinRewardPayout>,
)
