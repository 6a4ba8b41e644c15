/*
 * Implements CoinWalletRepository with no wallet behind it: state is NotConfigured and every
 * balance read returns null.
 */
package com.renbebex.data

class UnconfiguredCoinWalletRepository : CoinWalletRepository {
    override val state: IntegrationState.NotConfigured = IntegrationState.NotConfigured(
        "Chưa kết nối ví Coin Xu Thưởng."
    )

    override suspend fun readBalance(account: AuthenticatedAccount): Long? = null
}
