/*
 * Looks up a room by the code the user typed and hands any room it finds to openRoom, with
 * Page.JOIN as the page to return to. The lookup runs on the IO dispatcher. A null result becomes
 * a not-found message that quotes the code, and any exception becomes a snackbar message. Every
 * step after the lookup belongs to openRoom, which receives all the state holders passed in here.
 */
package com.renbebex.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.GameRoom
import com.renbebex.data.ServerCoinWalletRepository
import com.renbebex.data.SocketGameRepository
import com.renbebex.data.SpectatorMatchSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun joinRoomByCode(
    repository: SocketGameRepository,
    joinCodeState: MutableState<String>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    roomReturnPageState: MutableState<Page?>,
    pendingRoomState: MutableState<GameRoom?>,
    pageState: MutableState<Page>,
    spectatorSnapshotState: MutableState<SpectatorMatchSnapshot?>,
    accountState: MutableState<AuthenticatedAccount?>,
    walletRepository: ServerCoinWalletRepository,
    authRepository: FirebaseGoogleAuthRepository,
    walletBalanceState: MutableState<Long>,
    walletErrorState: MutableState<String?>,
    roomState: MutableState<GameRoom?>,
) {
    try {
        // The code is passed exactly as typed, with no trimming or case change at this point.
        val room = withContext(Dispatchers.IO) { repository.roomByCode(joinCodeState.value) }
        if (room == null) {
            val code = joinCodeState.value
            // When the code is blank, a generic word takes its place so the message has no empty
            // gap.
            showMessage(scope, snackbar, "Không tìm thấy phòng có mã ${code.ifBlank { "này" }}.")
            return
        }
        // Rooms found by code always use Page.JOIN as the return page.
        openRoom(
            repository = repository,
            scope = scope,
            roomReturnPageState = roomReturnPageState,
            pendingRoomState = pendingRoomState,
            pageState = pageState,
            spectatorSnapshotState = spectatorSnapshotState,
            accountState = accountState,
            walletRepository = walletRepository,
            authRepository = authRepository,
            walletBalanceState = walletBalanceState,
            walletErrorState = walletErrorState,
            roomState = roomState,
            snackbar = snackbar,
            incomingRoom = room,
            returnPage = Page.JOIN,
        )
    } catch (exception: Exception) {
        // Exceptions thrown by the lookup or by openRoom both end up here.
        showMessage(scope, snackbar, exception.message ?: "Không thể tìm phòng trên máy chủ.")
    }
}
