package com.renbebex.ui

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renbebex.data.AccountResult
import com.renbebex.data.AuthRepository
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.GameRoom
import com.renbebex.data.IntegrationState
import com.renbebex.data.MatchSummary
import com.renbebex.data.SocketGameRepository
import com.renbebex.data.SpectatorMatchSnapshot
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The session check: the configuration read again and the account Firebase still holds.
 */
internal class AuthStatus(val state: IntegrationState, val account: AuthenticatedAccount?) {
    val authenticated: Boolean get() = account != null
}

internal suspend fun AuthRepository.status(): AuthStatus = AuthStatus(refreshConfiguration(), currentAccount())

/**
 * Runs the Google sign-in unless a sign-in or a session check is already running; success opens
 * HOME, a failure stays on LOGIN with its reason.
 */
internal fun signInWithGoogle(
    scope: CoroutineScope,
    authLoading: MutableState<Boolean>,
    authChecking: MutableState<Boolean>,
    loginError: MutableState<String?>,
    authRepository: FirebaseGoogleAuthRepository,
    account: MutableState<AuthenticatedAccount?>,
    page: MutableState<Page>,
) {
    if (authLoading.value || authChecking.value) return
    scope.launch {
        authLoading.value = true
        loginError.value = null
        when (val result = authRepository.signInWithGoogle()) {
            is AccountResult.Success -> {
                account.value = result.account
                page.value = Page.HOME
            }
            is AccountResult.Unavailable -> loginError.value = result.reason
        }
        authLoading.value = false
    }
}

/**
 * Unregisters presence and private chat, clears the message history, signs the account out and
 * clears what the app held for it, then shows LOGIN.
 */
internal fun signOut(
    scope: CoroutineScope,
    repository: SocketGameRepository,
    history: SnapshotStateList<MatchSummary>,
    accountState: MutableState<AuthenticatedAccount?>,
    pageState: MutableState<Page>,
    roomState: MutableState<GameRoom?>,
    pendingRoomState: MutableState<GameRoom?>,
    spectatorSnapshotState: MutableState<SpectatorMatchSnapshot?>,
    answeredState: MutableState<Boolean>,
    scoreState: MutableIntState,
    authRepository: FirebaseGoogleAuthRepository,
) {
    scope.launch {
        withContext(Dispatchers.IO) {
            repository.unregisterPresence()
            repository.unregisterPrivateChatAccount()
            repository.clearMessageHistory()
        }
        try {
            authRepository.signOut()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // Firebase is signed out before the credential state is cleared, so the session
            // ends even when clearing fails.
            Log.w("RenbeBexRoom", "credential state not cleared", error)
        }
        history.clear()
        accountState.value = null
        roomState.value = null
        pendingRoomState.value = null
        spectatorSnapshotState.value = null
        answeredState.value = false
        scoreState.intValue = 0
        pageState.value = Page.LOGIN
    }
}
