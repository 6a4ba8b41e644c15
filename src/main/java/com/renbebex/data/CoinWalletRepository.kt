package com.renbebex.data

interface CoinWalletRepository {
  val state: IntegrationState
  suspend fun readBalance(account: AuthenticatedAccount): Long?
  /**
   * authorizationForServer returns null unless an implementation overrides it.
   */
  suspend fun authorizationForServer(account: AuthenticatedAccount): CoinWalletAuthorization? = null
}
