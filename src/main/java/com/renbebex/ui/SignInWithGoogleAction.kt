/*
 * Builds a no-argument callback that starts Google sign-in using the given loading, error, account
 * and page state.
 */
package com.renbebex.ui

import androidx.compose.runtime.MutableState
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.FirebaseGoogleAuthRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Calling this only creates the lambda. signInWithGoogle runs each time the lambda is invoked,
 * receiving the same state holders every time.
 */
internal fun signInWithGoogleAction(
    scope: CoroutineScope,
    authLoading: MutableState<Boolean>,
    authChecking: MutableState<Boolean>,
    loginError: MutableState<String?>,
    authRepository: FirebaseGoogleAuthRepository,
    account: MutableState<AuthenticatedAccount?>,
    page: MutableState<Page>
): () -> Unit = {
    signInWithGoogle(
        scope = scope,
        authLoading = authLoading,
        authChecking = authChecking,
        loginError = loginError,
        authRepository = authRepository,
        account = account,
        page = page
    )
}
