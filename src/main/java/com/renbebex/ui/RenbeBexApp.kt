/*
 * Hosts the whole app in one composable. It creates the repositories and local stores once, keeps
 * the UI state as remembered state, and shows one screen per Page value. Screens and the action
 * objects built here receive the same state objects, so a change one makes, such as a new page or
 * room, is seen by the others on the next recomposition. Effects at this level run the session
 * check, register the signed-in account with the game server, read the wallet, and connect the
 * music service's MediaController. The controller's player listener and BackgroundMusicPlayback
 * share the music state. Dialogs are drawn over the current screen from boolean flags.
 */
package com.renbebex.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.DirectMessage
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.GameRoom
import com.renbebex.data.IntegrationState
import com.renbebex.data.LeaderboardCacheStore
import com.renbebex.data.MatchHistoryStore
import com.renbebex.data.MatchSummary
import com.renbebex.data.OnlineRoomInvitee
import com.renbebex.data.RemoteMusicTrack
import com.renbebex.data.RoomPlayer
import com.renbebex.data.ServerCoinWalletRepository
import com.renbebex.data.ServerMatchHistoryRepository
import com.renbebex.data.ServerRoomReturnRepository
import com.renbebex.data.SocketGameRepository
import com.renbebex.data.SpectatorMatchSnapshot
import com.renbebex.music.RenbeBexMusicService
import com.renbebex.ui.theme.Navy
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app: its state, the repositories (created once), one screen per Page, and the pieces that
 * run each job.
 */
@Composable
fun RenbeBexApp() {
    val context = LocalContext.current
    // This scope is cancelled only when RenbeBexApp leaves the composition, so work launched in it
    // survives page changes.
    val scope = rememberCoroutineScope()
    // One snackbar host serves all screens; effects and actions post to it directly or through
    // showMessage.
    val snackbar = remember { SnackbarHostState() }

    // remember without keys keeps these instances for the composable's life, so recompositions
    // reuse the same repository objects and whatever they hold.
    val authRepository = remember { FirebaseGoogleAuthRepository(context) }
    val repository = remember { SocketGameRepository() }
    val walletRepository = remember { ServerCoinWalletRepository(authRepository) }
    val matchHistoryRepository = remember { ServerMatchHistoryRepository() }
    val roomReturnRepository = remember { ServerRoomReturnRepository() }
    val matchHistoryStore = remember { MatchHistoryStore(context) }
    val leaderboardCacheStore = remember { LeaderboardCacheStore(context) }
    // A single private preferences file, read below for the stranger-messages and music defaults
    // and passed to the screens and actions that take it.
    val appPreferences = remember { context.getSharedPreferences("renbebex_preferences", Context.MODE_PRIVATE) }

    // Session and wallet.
    val page = remember { mutableStateOf(Page.LOGIN) }
    // Stays null until the session check or Google sign-in sets an account. The presence and
    // wallet effects return early while it is null, and the invite dialog is not shown.
    val account = remember { mutableStateOf<AuthenticatedAccount?>(null) }
    // Seeded from the repository's current state; LOGIN falls back to that same state whenever
    // this is null.
    val authState = remember { mutableStateOf<IntegrationState?>(authRepository.state) }
    val authLoading = remember { mutableStateOf(false) }
    val authChecking = remember { mutableStateOf(false) }
    val loginError = remember { mutableStateOf<String?>(null) }
    val walletBalance = remember { mutableStateOf(0L) }
    val walletError = remember { mutableStateOf<String?>(null) }
    val appRefreshing = remember { mutableStateOf(false) }
    val showNewAccountDialog = remember { mutableStateOf(false) }
    val showShopDialog = remember { mutableStateOf(false) }
    val showExitAppDialog = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }

    // Rooms.
    val room = remember { mutableStateOf<GameRoom?>(null) }
    // Holds the room being previewed before joining or watching; leavePending below clears it.
    val pendingRoom = remember { mutableStateOf<GameRoom?>(null) }
    // Holds the page to go back to when a pending room is left; null means HOME.
    val roomReturnPage = remember { mutableStateOf<Page?>(null) }
    val profilePlayer = remember { mutableStateOf<RoomPlayer?>(null) }
    val stake = remember { mutableIntStateOf(0) }
    val isPublic = remember { mutableStateOf(true) }
    val maximumPlayers = remember { mutableIntStateOf(12) }
    // A counter whose bumps reread the wallet below; PublicRoomsPage receives it as a plain value.
    val refreshRooms = remember { mutableIntStateOf(0) }
    val joinCode = remember { mutableStateOf("") }
    val inviteSeat = remember { mutableIntStateOf(-1) }
    val inviteTargets = remember { mutableStateOf<List<OnlineRoomInvitee>>(emptyList()) }
    val inviteTargetsLoading = remember { mutableStateOf(false) }
    val chatDraft = remember { mutableStateOf("") }
    val chatSendError = remember { mutableStateOf("") }
    val chatSending = remember { mutableStateOf(false) }
    val matchStarting = remember { mutableStateOf(false) }

    // Match and spectating.
    val questionIndex = remember { mutableIntStateOf(0) }
    val selectedAnswerIndex = remember { mutableStateOf<Int?>(null) }
    val answered = remember { mutableStateOf(false) }
    val answerPublished = remember { mutableStateOf(false) }
    val answerSubmittedAtMillis = remember { mutableLongStateOf(0L) }
    val score = remember { mutableIntStateOf(0) }
    val playerTotals = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Passed as the state object itself, not its value, so QuestionScreen and the answer handler
    // share one countdown.
    val centisecondsLeft = remember { mutableIntStateOf(0) }
    val transitionSeconds = remember { mutableIntStateOf(0) }
    val showExitMatchDialog = remember { mutableStateOf(false) }
    val returningToRoom = remember { mutableStateOf(false) }
    val spectatorSnapshot = remember { mutableStateOf<SpectatorMatchSnapshot?>(null) }
    val spectatorRefreshing = remember { mutableStateOf(false) }
    // Recomposes the app whenever the repository's match StateFlow emits; the question and results
    // screens read its latest value.
    val matchState = repository.matchState.collectAsState()

    // History, messages and profile.
    val history = remember { mutableStateListOf<MatchSummary>() }
    val historyLoading = remember { mutableStateOf(false) }
    val historyError = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val sendError = remember { mutableStateOf<String?>(null) }
    val messageToDelete = remember { mutableStateOf<DirectMessage?>(null) }
    val deleteInProgress = remember { mutableStateOf(false) }
    val deleteError = remember { mutableStateOf<String?>(null) }
    // Starts from the stored choice, or true when none is stored. Registration below replaces it
    // with the server's answer.
    val acceptStrangerMessages = remember {
        mutableStateOf(appPreferences.getBoolean("accept_stranger_messages", true))
    }
    val messagePrivacyUpdating = remember { mutableStateOf(false) }
    val messagePrivacyError = remember { mutableStateOf<String?>(null) }

    // Music.
    val musicController = remember { mutableStateOf<MediaController?>(null) }
    val remoteMusicTracks = remember { mutableStateOf<List<RemoteMusicTrack>>(emptyList()) }
    val musicCatalogLoading = remember { mutableStateOf(false) }
    val musicCatalogError = remember { mutableStateOf<String?>(null) }
    val selectedServerMusicId = remember { mutableStateOf<String?>(null) }
    // Starts from the stored flag, or false when none is stored.
    val backgroundMusicEnabled = remember {
        mutableStateOf(appPreferences.getBoolean("background_music_playing", false))
    }
    val musicIsPlaying = remember { mutableStateOf(false) }
    val musicPlaybackRequested = remember { mutableStateOf(false) }
    val musicPlaybackStatus = remember { mutableStateOf("") }
    val musicButtonPosition = remember { mutableStateOf(Offset.Unspecified) }
    // Built once over the catalog states. It runs once at start and again from the music card's
    // reload, which launches it in the app scope.
    val refreshMusicCatalog = remember {
        MusicCatalogRefreshAction(musicCatalogLoading, appPreferences, remoteMusicTracks, musicCatalogError, selectedServerMusicId)
    }
    // Holds the same state objects as MusicPlayerListener below, so the player's callbacks and the
    // user's choices update one set of values.
    val musicPlayback = remember {
        BackgroundMusicPlayback(
            appPreferences, musicController, remoteMusicTracks, selectedServerMusicId, backgroundMusicEnabled,
            musicPlaybackRequested, musicPlaybackStatus,
        )
    }

    // The music service's controller, built when the app starts and released when it leaves.
    DisposableEffect(Unit) {
        // The listener stores the controller only while this flag is false. The flag goes to
        // MusicControllerDisposable together with the future and the controller state.
        val disposed = Ref.BooleanRef()
        val controllerFuture = MediaController.Builder(
            context,
            SessionToken(context, ComponentName(context, RenbeBexMusicService::class.java)),
        ).buildAsync()
        // Runs on the main executor, so the state write happens on the main thread. A failed build
        // is logged and leaves the controller null, and then no player listener is attached.
        controllerFuture.addListener({
            if (!disposed.element) {
                musicController.value = runCatching { controllerFuture.get() }
                    .onFailure { Log.w("RenbeBexMusic", "music controller failed", it) }
                    .getOrNull()
            }
        }, ContextCompat.getMainExecutor(context))
        MusicControllerDisposable(disposed, controllerFuture, musicController)
    }
    val connectedMusicController = musicController.value
    // Keyed on the controller, so nothing is attached while it is null. Each new controller gets a
    // new listener, and ControllerListenerDisposable receives the previous controller and listener
    // pair.
    DisposableEffect(connectedMusicController) {
        // EmptyDisposable fills the effect's required return when there is nothing to detach.
        if (connectedMusicController == null) return@DisposableEffect EmptyDisposable()
        val listener = MusicPlayerListener(
            appPreferences, selectedServerMusicId, connectedMusicController, musicIsPlaying, backgroundMusicEnabled,
            musicPlaybackRequested, musicPlaybackStatus,
        )
        connectedMusicController.addListener(listener)
        ControllerListenerDisposable(connectedMusicController, listener)
    }
    // The catalog is fetched once at start, whether or not music is enabled.
    LaunchedEffect(Unit) { refreshMusicCatalog() }
    // Music left on plays again once the controller and the catalog are both there.
    LaunchedEffect(connectedMusicController, remoteMusicTracks.value) {
        // Re-runs on each new controller or track list until musicPlaybackRequested turns true.
        // After that, later catalog reloads no longer call start.
        if (!musicPlaybackRequested.value) musicPlayback.start()
    }

    // Remembered, so the start-up check and LOGIN's retry call the same action object over the
    // same states.
    val retryAuth = remember {
        RetryAuthAction(scope, authLoading, authChecking, loginError, authRepository, authState, account, page)
    }
    // The session check at start; LOGIN's retry runs it again.
    LaunchedEffect(Unit) { retryAuth() }

    // Once an account is signed in, the game server learns who it is: presence and private chat.
    val signedInAccount = account.value
    // Keyed on the account's subject, so it runs once per signed-in account and restarts for a
    // different one. It returns at once after sign-out makes the key null.
    LaunchedEffect(signedInAccount?.subject) {
        val current = signedInAccount ?: return@LaunchedEffect
        try {
            // A missing ID token becomes an IllegalStateException from error(). The catch below
            // shows that message in the snackbar.
            val token = authRepository.firebaseIdToken(current.subject)
                ?: error("Phiên Firebase đã hết hạn. Hãy đăng nhập lại.")
            withContext(Dispatchers.IO) {
                // Presence registration runs first, with the IO block's scope as its receiver. The
                // private-chat registration waits for it, and its Boolean result overwrites the
                // stranger-messages switch.
                @Suppress("UNCHECKED_CAST")
                (RegisterPresenceLambda(repository, current, token, null) as suspend CoroutineScope.() -> Unit)(this)
                acceptStrangerMessages.value = repository.registerPrivateChatAccount(
                    current.subject,
                    current.displayName,
                    current.photoUrl,
                    token,
                )
            }
        } catch (error: Exception) {
            // Cancellation from a key change or from leaving the composition is passed on; only
            // other failures are logged and shown.
            if (error is CancellationException) throw error
            Log.w("RenbeBexRoom", "presence registration failed", error)
            showMessage(scope, snackbar, error.message ?: "Không thể kết nối máy chủ trò chơi.")
        }
    }

    // The balance is read for the signed-in account, again on each refresh of HOME.
    LaunchedEffect(signedInAccount?.subject, refreshRooms.intValue) {
        // Also keyed on refreshRooms, so every bump rereads the balance. A success clears an
        // earlier wallet error, while a failure keeps the old balance and sets the message.
        val current = signedInAccount ?: return@LaunchedEffect
        try {
            walletBalance.value = walletRepository.readBalance(current)
            walletError.value = null
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            walletError.value = error.message ?: "Không thể tải số dư Coin."
        }
    }

    // Not remembered, so it is rebuilt on each recomposition with the current page value and acts
    // on the page shown at that time.
    val refreshCurrentPage = RefreshCurrentPageAction(
        scope, appRefreshing, page.value, authRepository, authState, account, page, refreshRooms, room,
        repository, profilePlayer, pendingRoom, spectatorRefreshing, spectatorSnapshot, snackbar,
    )
    val goHome = { page.value = Page.HOME }
    // Composed outside the page switch, so it runs whatever the page is, using the same room, page
    // and match states the match screens read.
    FollowMatch(
        repository, signedInAccount, room, page, matchState, questionIndex, selectedAnswerIndex, answered,
        answerPublished, score, playerTotals, transitionSeconds,
    )
    val openExitMatchDialog = { showExitMatchDialog.value = true }

    // Back is taken over only on HOME, where it opens the exit dialog; this composable installs no
    // back handler for other pages.
    BackHandler(enabled = page.value == Page.HOME) { showExitAppDialog.value = true }

    Scaffold(
        containerColor = Navy,
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(Navy)) {
            when (page.value) {
                Page.LOGIN -> LoginScreen(
                    state = authState.value ?: authRepository.state,
                    isChecking = authChecking.value,
                    isSigningIn = authLoading.value,
                    errorMessage = loginError.value,
                    onLogin = { showNewAccountDialog.value = true },
                    onRetry = retryAuth,
                )
                // Exit and sign-out from HOME only raise dialog flags; the dialogs at the end of
                // this function do the work.
                Page.HOME -> HomeScreen(
                    account = account.value,
                    walletBalance = walletBalance.value,
                    walletError = walletError.value,
                    onNavigate = { page.value = it },
                    onRefresh = refreshCurrentPage,
                    onOpenShop = { showShopDialog.value = true },
                    onExitApp = { showExitAppDialog.value = true },
                    onSignOut = { showLogoutDialog.value = true },
                )
                Page.MATCH_COUNTDOWN -> MatchCountdownScreen(
                    room.value, transitionSeconds.intValue, onRefresh = refreshCurrentPage, onExit = openExitMatchDialog,
                )
                // The answer handler is rebuilt on each recomposition over the shared match and
                // countdown states.
                Page.QUESTION -> QuestionScreen(
                    match = matchState.value,
                    accountId = signedInAccount?.subject,
                    selectedAnswerIndex = selectedAnswerIndex.value,
                    answerPublished = answerPublished.value,
                    answerSubmittedAtMillis = answerSubmittedAtMillis.longValue,
                    playerTotals = playerTotals.value,
                    centisecondsLeft = centisecondsLeft,
                    onAnswer = answerSelectionHandler(
                        scope, matchState, answered, selectedAnswerIndex, page, centisecondsLeft,
                        answerSubmittedAtMillis, repository, snackbar,
                    ),
                    onRefresh = refreshCurrentPage,
                    onExit = openExitMatchDialog,
                )
                Page.RESULTS -> ResultsScreen(
                    match = matchState.value,
                    room = room.value,
                    accountId = signedInAccount?.subject,
                    playerTotals = playerTotals.value,
                    returning = returningToRoom.value,
                    onFinished = { accountId, summary ->
                        scope.launch {
                            // Launched in the app's scope rather than the screen's, so the history
                            // sync is not cancelled when RESULTS is left.
                            syncFinishedMatch(matchHistoryRepository, accountId, summary, account, history, matchHistoryStore)
                        }
                    },
                    onContinue = ReturnToRoomAfterMatchAction(
                        scope, room, account, matchState, returningToRoom, roomReturnRepository, refreshRooms,
                        selectedAnswerIndex, answered, answerPublished, transitionSeconds, page, snackbar,
                    ),
                    onBack = goHome,
                    onRefresh = refreshCurrentPage,
                )
                // One SpectatorScreen serves both pages, and finished tells them apart.
                Page.SPECTATOR, Page.SPECTATOR_RESULTS -> SpectatorScreen(
                    finished = page.value == Page.SPECTATOR_RESULTS,
                    snapshot = spectatorSnapshot.value,
                    onPoll = refreshSpectatorHandler(
                        repository, pendingRoom, spectatorRefreshing, spectatorSnapshot, scope, snackbar, page,
                    ),
                    onBack = goHome,
                    onRefresh = refreshCurrentPage,
                )
                Page.MESSAGES -> MessagesScreen(
                    account, authRepository, repository, appPreferences, draft, sending, sendError,
                    messageToDelete, deleteInProgress, deleteError, onBack = goHome, onRefresh = refreshCurrentPage,
                )
                // RankScreen keeps its own state, so its period resets whenever RANK is opened
                // again.
                Page.RANK -> RankScreen(matchHistoryRepository, leaderboardCacheStore, goHome, refreshCurrentPage)
                Page.PROFILE -> ProfileScreen(
                    account, authRepository, repository, appPreferences, acceptStrangerMessages,
                    messagePrivacyUpdating, messagePrivacyError,
                    onNavigate = { page.value = it },
                    onSignOut = { showLogoutDialog.value = true },
                    onBack = goHome,
                    onRefresh = refreshCurrentPage,
                    musicSettings = {
                        MusicSettings(
                            tracks = remoteMusicTracks.value,
                            loading = musicCatalogLoading.value,
                            error = musicCatalogError.value,
                            selectedTrackId = selectedServerMusicId.value,
                            enabled = backgroundMusicEnabled.value,
                            status = musicPlaybackStatus.value,
                            playback = musicPlayback,
                            onRefresh = { scope.launch { refreshMusicCatalog() } },
                        )
                    },
                )
                Page.MATCH_HISTORY -> MatchHistoryScreen(
                    account, history, historyLoading, historyError, matchHistoryRepository, matchHistoryStore,
                    goHome, refreshCurrentPage,
                )
                // Document pages go back to PROFILE, where they are linked from, not to HOME.
                Page.TERMS_OF_SERVICE, Page.PRIVACY_POLICY, Page.SUPPORT_CONTACT ->
                    DocumentScreen(page.value, onBack = { page.value = Page.PROFILE }, onRefresh = refreshCurrentPage)
                Page.CREATE -> CreateRoomPage(
                    scope, snackbar, walletRepository, repository, account, stake, walletBalance, isPublic,
                    maximumPlayers, room, refreshRooms, page, roomReturnPage, goHome, refreshCurrentPage,
                )
                // The submit callback hands the typed code state, together with every state a join
                // touches, to joinRoomByCode.
                Page.JOIN -> JoinRoomPage(joinCode, {
                    joinRoomByCode(
                        repository, joinCode, scope, snackbar, roomReturnPage, pendingRoom, page, spectatorSnapshot,
                        account, walletRepository, authRepository, walletBalance, walletError, room,
                    )
                }, scope, goHome, refreshCurrentPage)
                // refreshRooms is passed by value, so the list receives each bump as a new
                // argument.
                Page.PUBLIC -> PublicRoomsPage(
                    repository, refreshRooms.intValue,
                    openRoomAction(
                        repository, scope, roomReturnPage, pendingRoom, page, spectatorSnapshot, account,
                        walletRepository, authRepository, walletBalance, walletError, room, snackbar, Page.PUBLIC,
                    ),
                    JoinRandomRoomAction(
                        scope, room, account, repository, snackbar, walletRepository, authRepository, walletBalance,
                        walletError, matchStarting, pendingRoom, refreshRooms, page,
                    ),
                    goHome, refreshCurrentPage,
                )
                // Both pages share the join and leave actions. Leaving drops the pending room and
                // returns to roomReturnPage, or to HOME when that is null.
                Page.CONFIRM_JOIN, Page.ROLE_SELECTION -> {
                    // This action is a suspend lambda, so it must run inside a coroutine. It
                    // builds a JoinPreviewRoom for the previewed room and invokes it at once.
                    val joinPending: suspend (GameRoom) -> Unit = { preview ->
                        JoinPreviewRoom(
                            preview, account, walletRepository, authRepository, repository, walletBalance, walletError,
                            room, pendingRoom, page, scope, snackbar,
                        )()
                    }
                    val leavePending = {
                        pendingRoom.value = null
                        page.value = roomReturnPage.value ?: Page.HOME
                    }
                    if (page.value == Page.CONFIRM_JOIN) {
                        ConfirmJoinPage(
                            pendingRoom.value, walletBalance.value, walletError.value, joinPending, scope, leavePending,
                            refreshCurrentPage,
                        )
                    } else {
                        RoleSelectionPage(
                            pendingRoom.value, joinPending, scope, leavePending, refreshCurrentPage,
                            onWatch = EnterSpectatorModeAction(repository, pendingRoom, scope, snackbar, spectatorSnapshot, page),
                        )
                    }
                }
                Page.LOBBY -> LobbyPage(
                    scope, snackbar, repository, walletRepository, authRepository, account, room, roomReturnPage,
                    refreshRooms, page, profilePlayer, inviteSeat, inviteTargets, inviteTargetsLoading, chatDraft,
                    chatSendError, chatSending, matchStarting, refreshCurrentPage,
                )
                // Back from a player's profile returns to LOBBY.
                Page.PLAYER_PROFILE -> PlayerProfilePage(
                    profilePlayer.value, room.value, account.value?.subject, { page.value = Page.LOBBY }, refreshCurrentPage,
                )
            }
            // The floating music toggle is drawn over every page except LOGIN.
            if (page.value != Page.LOGIN) {
                FloatingMusicButton(musicIsPlaying.value, musicButtonPosition, musicPlayback::toggle)
            }
        }
    }

    // Incoming room invites are listened for and shown only while an account is signed in.
    if (account.value != null) {
        IncomingRoomInviteDialog(repository, snackbar, scope) { invite ->
            acceptRoomInvite(
                invite, repository, walletRepository, authRepository, walletBalance, walletError, account, room,
                pendingRoom, roomReturnPage, page, scope, snackbar,
            )
        }
    }
    if (showNewAccountDialog.value) {
        // The dialog is hidden before Google sign-in starts.
        NewAccountDialog(
            onContinue = {
                showNewAccountDialog.value = false
                signInWithGoogleAction(scope, authLoading, authChecking, loginError, authRepository, account, page)()
            },
            onClose = { showNewAccountDialog.value = false },
        )
    }
    if (showExitMatchDialog.value) {
        // Confirming runs exitMatchAction, which receives the match, wallet and room states
        // together with the dialog's own flag.
        ExitMatchDialog(
            onConfirm = exitMatchAction(
                scope, room, account, walletRepository, repository, questionIndex, selectedAnswerIndex, answered,
                answerPublished, score, playerTotals, matchStarting, refreshRooms, showExitMatchDialog, page, snackbar,
            ),
            onDismiss = { showExitMatchDialog.value = false },
        )
    }
    if (showShopDialog.value) {
        ShopDialog(onDismiss = { showShopDialog.value = false })
    }
    if (showExitAppDialog.value) {
        ExitAppDialog(
            onConfirm = { (context as? Activity)?.finish() },
            onDismiss = { showExitAppDialog.value = false },
        )
    }
    if (showLogoutDialog.value) {
        // Built only while the dialog is shown. The dialog is hidden before signOut runs.
        val signOut = SignOutAction(
            scope, repository, history, account, page, room, pendingRoom, spectatorSnapshot, answered, score,
            authRepository,
        )
        LogoutDialog(
            onConfirm = {
                showLogoutDialog.value = false
                signOut()
            },
            onDismiss = { showLogoutDialog.value = false },
        )
    }
}
