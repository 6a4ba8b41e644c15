/*
 * Refreshes whatever the visible page shows, after checking the sign-in status again.
 * RefreshCurrentPageAction holds the shared Compose states and the page that was visible when it
 * was built, and each invocation forwards them to the private refreshCurrentPage function. That
 * function guards itself with appRefreshingState and asks the auth repository for the status in a
 * coroutine. An unauthenticated user goes to login. Otherwise, depending on the page, it reloads
 * the room list, the current or pending room, the viewed profile, or the spectator snapshot.
 * Failures show a snackbar.
 */
package com.renbebex.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.GameRoom
import com.renbebex.data.IntegrationState
import com.renbebex.data.RoomPlayer
import com.renbebex.data.SocketGameRepository
import com.renbebex.data.SpectatorMatchSnapshot
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * visiblePage is a fixed value captured by the caller, so the branch taken follows the page at the
 * time the action was built, even if pageState has since changed.
 */
private fun refreshCurrentPage(
    scope: CoroutineScope,
    appRefreshingState: MutableState<Boolean>,
    visiblePage: Page,
    authRepository: FirebaseGoogleAuthRepository,
    authState: MutableState<IntegrationState?>,
    accountState: MutableState<AuthenticatedAccount?>,
    pageState: MutableState<Page>,
    refreshRoomsState: MutableIntState,
    roomState: MutableState<GameRoom?>,
    repository: SocketGameRepository,
    profilePlayerState: MutableState<RoomPlayer?>,
    pendingRoomState: MutableState<GameRoom?>,
    spectatorRefreshingState: MutableState<Boolean>,
    spectatorSnapshotState: MutableState<SpectatorMatchSnapshot?>,
    snackbarHostState: SnackbarHostState
) {
    // Calls are ignored while the flag is set; it is raised before the coroutine is launched, so a
    // second call before that coroutine runs is ignored too.
    if (!appRefreshingState.value) {
        appRefreshingState.value = true
        scope.launch {
            runCatching {
                // The status is read again on each refresh rather than taken from accountState, so
                // a session that has ended since the last check lands on the login page.
                authRepository.status()
            }.onSuccess { status ->
                authState.value = status.state
                // The account is replaced even when the status carries null, and this happens
                // before any page-specific reload.
                accountState.value = status.account
                if (!status.authenticated) pageState.value = Page.LOGIN
                else when (visiblePage) {
                    // Incrementing the counter asks observers of refreshRoomsState to reload the
                    // room list and the balance.
                    Page.HOME, Page.PUBLIC, Page.CREATE, Page.JOIN -> refreshRoomsState.intValue += 1
                    // The rooms in play, or the one being joined, are looked up again by code;
                    // with no room, nothing happens.
                    Page.LOBBY, Page.MATCH_COUNTDOWN, Page.QUESTION, Page.RESULTS -> roomState.value?.let { currentRoom ->
                        roomState.value = refreshCurrentRoom(repository, currentRoom)
                    }
                    // The confirm and role pages act on a room that was picked but not yet joined,
                    // so the pending room is the one reloaded.
                    Page.CONFIRM_JOIN, Page.ROLE_SELECTION -> pendingRoomState.value?.let { selected ->
                        pendingRoomState.value = refreshSelectedRoom(repository, selected)
                    }
                    // The profile shown is read again from the room it was opened from.
                    Page.PLAYER_PROFILE -> roomState.value?.let { currentRoom ->
                        val latest = refreshCurrentPageRoom(repository, currentRoom)
                        // Worked case: if the viewed player has left the room, no id matches, so
                        // the old profile value is kept while the room itself updates.
                        roomState.value = latest
                        profilePlayerState.value = latest.players
                            .firstOrNull { it.accountId == profilePlayerState.value?.accountId }
                            ?: profilePlayerState.value
                    }
                    // The spectated code comes from the pending room first, then the current room,
                    // and is null when both are missing; the call runs without a progress
                    // indicator.
                    Page.SPECTATOR, Page.SPECTATOR_RESULTS -> refreshSpectatorSnapshot(
                        scope,
                        spectatorRefreshingState,
                        repository,
                        pendingRoomState.value?.code ?: roomState.value?.code,
                        spectatorSnapshotState,
                        snackbarHostState,
                        showProgress = false,
                        allowServerSnapshot = false
                    )
                    // The account-bound pages read what they show themselves; the login page
                    // has nothing to refresh.
                    else -> Unit
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // showSnackbar suspends until the snackbar is dismissed, so the flag below stays
                // raised meanwhile and further refreshes are ignored until then.
                snackbarHostState.showSnackbar(error.message ?: "Refresh failed")
            }
            // Lowered after a success or a shown failure, so the next call may refresh again.
            appRefreshingState.value = false
        }
    }
}

internal class RefreshCurrentPageAction(
    private val scope: CoroutineScope,
    private val appRefreshingState: MutableState<Boolean>,
    private val visiblePage: Page,
    private val authRepository: FirebaseGoogleAuthRepository,
    private val authState: MutableState<IntegrationState?>,
    private val accountState: MutableState<AuthenticatedAccount?>,
    private val pageState: MutableState<Page>,
    private val refreshRoomsState: MutableIntState,
    private val roomState: MutableState<GameRoom?>,
    private val repository: SocketGameRepository,
    private val profilePlayerState: MutableState<RoomPlayer?>,
    private val pendingRoomState: MutableState<GameRoom?>,
    private val spectatorRefreshingState: MutableState<Boolean>,
    private val spectatorSnapshotState: MutableState<SpectatorMatchSnapshot?>,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        refreshCurrentPage(
            scope = scope,
            appRefreshingState = appRefreshingState,
            visiblePage = visiblePage,
            authRepository = authRepository,
            authState = authState,
            accountState = accountState,
            pageState = pageState,
            refreshRoomsState = refreshRoomsState,
            roomState = roomState,
            repository = repository,
            profilePlayerState = profilePlayerState,
            pendingRoomState = pendingRoomState,
            spectatorRefreshingState = spectatorRefreshingState,
            spectatorSnapshotState = spectatorSnapshotState,
            snackbarHostState = snackbarHostState
        )
    }
}
