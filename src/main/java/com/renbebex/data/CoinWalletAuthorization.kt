package com.renbebex.data

/**
 * Wraps the Firebase ID token returned as wallet authorization for a server.
 */
data class CoinWalletAuthorization(
  val firebaseIdToken: String,
)
