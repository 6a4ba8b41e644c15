/*
 * Creates a room on the server for the signed-in account and, if that succeeds, moves the UI state
 * to the lobby. The function reads the account and checks the wallet balance when the room has a
 * stake. It then calls the socket repository on the IO dispatcher, stores the returned room, bumps
 * the refresh counter and switches the page. Any exception along the way is shown as a snackbar
 * message instead of being passed up to the caller.
 */
package com.renbebex.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.GameRoom
import com.renbebex.data.ServerCoinWalletRepository
import com.renbebex.data.SocketGameRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createRoom(
    walletRepository: ServerCoinWalletRepository,
    accountState: MutableState<AuthenticatedAccount?>,
    stakeState: MutableIntState,
    walletBalanceState: MutableState<Long>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    repository: SocketGameRepository,
    isPublicState: MutableState<Boolean>,
    maximumPlayersState: MutableIntState,
    roomState: MutableState<GameRoom?>,
    refreshRoomsState: MutableIntState,
    pageState: MutableState<Page>,
) {
    try {
        // With no signed-in account the function returns quietly, with no message and no state
        // change.
        val currentAccount = accountState.value ?: return
        // Only staked rooms need a balance check before creation.
        if (stakeState.intValue > 0) {
            val currentBalance = walletRepository.readBalance(currentAccount)
            // The balance is stored before the comparison, so the UI shows the figure that the
            // check used even when creation is refused.
            walletBalanceState.value = currentBalance
            // The Int stake is widened to Long for the comparison. For example, with a stake of
            // 500 and a balance of 300, the message is shown and no room is created.
            if (stakeState.intValue > currentBalance) {
                showMessage(scope, snackbar, "Số dư $currentBalance Coin không đủ để tạo phòng cược ${stakeState.intValue} Coin.")
                return
            }
        }
        val room = withContext(Dispatchers.IO) {
            repository.createRoomForAccount(currentAccount, isPublicState, stakeState, maximumPlayersState)
        }
        roomState.value = room
        // Each successful creation raises the counter by exactly one; only its change matters, not
        // its value.
        refreshRoomsState.intValue = refreshRoomsState.intValue + 1
        pageState.value = Page.LOBBY
    } catch (exception: Exception) {
        // A null exception message falls back to a fixed failure text.
        showMessage(scope, snackbar, exception.message ?: "Không thể tạo phòng trên máy chủ.")
    }
}
