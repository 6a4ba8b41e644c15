/*
 * Contract for Google sign-in, Firebase ID tokens and diagnostics, configuration refresh and
 * sign-out, plus the current integration state.
 */
package com.renbebex.data

import android.content.pm.PackageManager

interface AuthRepository {
  val state: IntegrationState
  fun currentAccount(): AuthenticatedAccount?
  suspend fun signInWithGoogle(): AccountResult
  suspend fun firebaseIdToken(accountId: String): String?
  fun firebaseDiagnostics(): FirebaseUserDiagnostics?
  suspend fun refreshConfiguration(): IntegrationState

  /**
   * Declares for Java callers that signOut may throw PackageManager.NameNotFoundException.
   */
  @Throws(PackageManager.NameNotFoundException::class)
  suspend fun signOut()
}
