/*
 * Checks the Google sign-in status again and moves the app to home or login based on the result.
 * RetryAuthAction captures the shared states and repository, and forwards them to the private
 * retryAuth on each invocation. retryAuth does nothing while a sign-in or a check is running.
 * Otherwise it raises the checking flag, clears the login error and queries the repository in a
 * coroutine. It then records either the new status or an error message.
 */
package com.renbebex.ui

import androidx.compose.runtime.MutableState
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.IntegrationState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun retryAuth(
    scope: CoroutineScope,
    authLoadingState: MutableState<Boolean>,
    authCheckingState: MutableState<Boolean>,
    loginErrorState: MutableState<String?>,
    authRepository: FirebaseGoogleAuthRepository,
    authState: MutableState<IntegrationState?>,
    accountState: MutableState<AuthenticatedAccount?>,
    pageState: MutableState<Page>
) {
    // Both flags must be false to proceed; the auth-loading flag is only read here and is never
    // set by this function.
    if (!authLoadingState.value && !authCheckingState.value) {
        scope.launch {
            authCheckingState.value = true
            loginErrorState.value = null
            runCatching {
                authRepository.status()
            }.onSuccess { status ->
                authState.value = status.state
                accountState.value = status.account
                pageState.value = if (status.authenticated) Page.HOME else Page.LOGIN
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // On failure the page and stored account stay as they were; only the error text
                // changes.
                loginErrorState.value = error.message ?: "Unable to check Google sign-in status"
            }
            authCheckingState.value = false
        }
    }
}

internal class RetryAuthAction(
    private val scope: CoroutineScope,
    private val authLoadingState: MutableState<Boolean>,
    private val authCheckingState: MutableState<Boolean>,
    private val loginErrorState: MutableState<String?>,
    private val authRepository: FirebaseGoogleAuthRepository,
    private val authState: MutableState<IntegrationState?>,
    private val accountState: MutableState<AuthenticatedAccount?>,
    private val pageState: MutableState<Page>
) : () -> Unit {
    override fun invoke() {
        retryAuth(
            scope = scope,
            authLoadingState = authLoadingState,
            authCheckingState = authCheckingState,
            loginErrorState = loginErrorState,
            authRepository = authRepository,
            authState = authState,
            accountState = accountState,
            pageState = pageState
        )
    }
}
