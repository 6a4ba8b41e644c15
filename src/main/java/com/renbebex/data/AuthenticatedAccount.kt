/*
 * Signed-in user's identity: subject and display name are required, photo URL and email are
 * optional.
 */
package com.renbebex.data

data class AuthenticatedAccount(
  val subject: String,
  val displayName: String,
  val photoUrl: String? = null,
  val email: String? = null,
)
