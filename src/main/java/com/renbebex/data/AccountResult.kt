/*
 * Sign-in outcome: either an authenticated account or an unavailability reason.
 */
package com.renbebex.data

sealed interface AccountResult {
  data class Success(val account: AuthenticatedAccount) : AccountResult
  data class Unavailable(val reason: String) : AccountResult
}
