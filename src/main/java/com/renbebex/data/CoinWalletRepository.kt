package com.renbebex.data

interface CoinWalletRepository {
  val state: IntegrationState
  /**
   * authorizationForServer returns null unless an implementation overrides it.
   */
  suspend fun readBalance(account: AuthenticatedAccount): Long?
  suspend fun authorizationForServer(account: AuthenticatedAccount): CoinWalletAuthorization? = null
}
