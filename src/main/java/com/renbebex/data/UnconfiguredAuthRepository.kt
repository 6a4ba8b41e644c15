/*
 * Implements AuthRepository with nothing behind it: account and token lookups return null,
 * diagnostics report false with every other field null, and sign-in yields Unavailable carrying
 * the NotConfigured detail.
 */
package com.renbebex.data

class UnconfiguredAuthRepository : AuthRepository {
    override val state: IntegrationState.NotConfigured = IntegrationState.NotConfigured(
        "Chưa có cấu hình Google/Firebase được xác minh."
    )

    override fun currentAccount(): AuthenticatedAccount? = null

    override suspend fun signInWithGoogle(): AccountResult.Unavailable = AccountResult.Unavailable(state.detail)

    override fun firebaseDiagnostics(): FirebaseUserDiagnostics =
        FirebaseUserDiagnostics(false, null, null, null, null, null)

    override suspend fun firebaseIdToken(accountId: String): String? = null

    /**
     * Returns the same fixed state, so a refresh cannot move this repository out of NotConfigured.
     */
    override suspend fun refreshConfiguration(): IntegrationState = state

    override suspend fun signOut() {}
}
