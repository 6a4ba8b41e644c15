/*
 * One winner's coin amount, tagged with account, display name and finishing rank.
 */
package com.renbebex.data

data class CoinRewardPayout(
  val accountId: String,
  val displayName: String,
  val rank: Int,
  val amount: Long,
)
