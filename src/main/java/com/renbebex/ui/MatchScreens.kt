/*
 * Drives a match from the account's side. FollowMatch watches room snapshots and the realtime
 * match state, switches pages as the room's status changes, and copies scores and per-question
 * state into shared MutableState. selectAnswer, exitMatch and returnToRoomAfterMatch handle taps
 * by launching coroutines that call the server and then write or clear that same state.
 * rankedPlayers, coinPayouts and finishedMatchSummary turn a finished match into standings,
 * payouts and a history entry. The screens read all of this; QuestionScreen also runs the
 * countdown that selectAnswer checks.
 */
package com.renbebex.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.CoinRewardCalculator
import com.renbebex.data.GameRoom
import com.renbebex.data.MatchParticipantSummary
import com.renbebex.data.MatchSummary
import com.renbebex.data.PlayerStanding
import com.renbebex.data.RealtimeMatchPlayer
import com.renbebex.data.RealtimeMatchState
import com.renbebex.data.RoomStatus
import com.renbebex.data.ServerCoinWalletRepository
import com.renbebex.data.ServerRoomReturnRepository
import com.renbebex.data.SocketGameRepository
import com.renbebex.data.isPreparing
import com.renbebex.data.preparingCountdownSeconds
import com.renbebex.ui.theme.Cyan
import com.renbebex.ui.theme.Gold
import com.renbebex.ui.theme.Green
import com.renbebex.ui.theme.Navy
import com.renbebex.ui.theme.NavyCard
import com.renbebex.ui.theme.NavyElevated
import com.renbebex.ui.theme.TextMuted
import com.renbebex.ui.theme.TextPrimary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app follows the match of the room its account is seated in: the room held in [room], or with
 * none the room the server reports the account seated in once it leaves WAITING. Its status opens
 * MATCH_COUNTDOWN while it prepares, QUESTION while it plays and RESULTS once it finishes; the
 * match state gives the scores, and a new question clears the answer of the last one.
 */
@Composable
internal fun FollowMatch(
    repository: SocketGameRepository,
    account: AuthenticatedAccount?,
    room: MutableState<GameRoom?>,
    page: MutableState<Page>,
    matchState: State<RealtimeMatchState?>,
    questionIndex: MutableIntState,
    selectedAnswerIndex: MutableState<Int?>,
    answered: MutableState<Boolean>,
    answerPublished: MutableState<Boolean>,
    score: MutableIntState,
    playerTotals: MutableState<Map<String, Int>>,
    transitionSeconds: MutableIntState,
) {
    // Collected before the account check so the subscription exists on every composition, but
    // nothing below runs without an account.
    val snapshots by repository.roomSnapshots.collectAsState()
    val subject = account?.subject ?: return
    // The held room is followed by its id while the snapshots contain it; otherwise the first room
    // past WAITING that seats the account is taken.
    val followed = room.value?.let { snapshots[it.id] } ?: snapshots.values.firstOrNull { candidate ->
        candidate.status != RoomStatus.WAITING && candidate.players.any { it.accountId == subject }
    }
    // Each new snapshot of the followed room replaces the held room, so other screens read current
    // players and status.
    LaunchedEffect(followed) { if (followed != null) room.value = followed }
    val status = followed?.status
    // Keyed on id and status only, so page changes happen when the status changes, not on every
    // snapshot.
    LaunchedEffect(followed?.id, status) {
        when {
            status == null -> Unit
            // Any preparing status forces the countdown page whatever page is showing, with its
            // seconds taken from the status.
            status.isPreparing() -> {
                transitionSeconds.intValue = status.preparingCountdownSeconds
                page.value = Page.MATCH_COUNTDOWN
            }
            // PLAYING only moves the account on from LOBBY or the countdown, so an account on
            // another page, such as HOME after leaving, is not pulled back.
            status == RoomStatus.PLAYING && page.value in setOf(Page.LOBBY, Page.MATCH_COUNTDOWN) ->
                page.value = Page.QUESTION
            // FINISHED likewise only opens RESULTS from the countdown or a question.
            status == RoomStatus.FINISHED && page.value in setOf(Page.MATCH_COUNTDOWN, Page.QUESTION) ->
                page.value = Page.RESULTS
        }
    }
    // Match updates are ignored unless the account is one of the match's players.
    val match = matchState.value?.takeIf { state -> state.players.any { it.accountId == subject } }
    LaunchedEffect(match) {
        if (match == null) return@LaunchedEffect
        // Totals are keyed by account id; the account's own score falls back to 0 when it has no
        // entry.
        playerTotals.value = match.players.associate { it.accountId to it.score }
        score.intValue = playerTotals.value[subject] ?: 0
        // The answer state is reset only when the question number changes, so repeated updates for
        // the same question keep the choice; going from question 2 to 3 clears it.
        if (questionIndex.intValue != match.currentQuestion) {
            questionIndex.intValue = match.currentQuestion
            selectedAnswerIndex.value = null
            answered.value = false
        }
        // The answer counts as published only when the last result belongs to the question now
        // shown.
        answerPublished.value = match.lastQuestionResult?.questionIndex == match.currentQuestion
    }
}

/**
 * One answer per question while its time is left and QUESTION is shown: the choice is kept and sent
 * off the main thread; a refusal, here or from the server, is shown in the snackbar.
 */
internal fun selectAnswer(
    scope: CoroutineScope,
    matchState: State<RealtimeMatchState?>,
    answered: MutableState<Boolean>,
    selectedAnswerIndex: MutableState<Int?>,
    page: MutableState<Page>,
    centisecondsLeft: MutableIntState,
    answerSubmittedAtMillis: MutableLongState,
    repository: SocketGameRepository,
    snackbar: SnackbarHostState,
    index: Int,
) {
    val match = matchState.value ?: return
    // Taps outside a playing question page are dropped without a message.
    if (page.value != Page.QUESTION || match.status != RoomStatus.PLAYING) return
    // Already having answered is checked before the time left, so a second tap after time runs out
    // reports the first reason.
    val refusal = when {
        answered.value -> "Bạn đã trả lời câu này."
        centisecondsLeft.intValue <= 0 -> "Đã hết thời gian trả lời câu này."
        else -> null
    }
    if (refusal != null) {
        showMessage(scope, snackbar, refusal)
        return
    }
    // State is set before the network call, so a second tap is refused at once; the timestamp is
    // what QuestionScreen uses to show how long the answer took.
    answered.value = true
    selectedAnswerIndex.value = index
    answerSubmittedAtMillis.longValue = System.currentTimeMillis()
    scope.launch {
        try {
            // Sends the match id and question number read at tap time, not whatever the state
            // holds when the request runs.
            withContext(Dispatchers.IO) { submitSelectedAnswer(repository, match.matchId, match.currentQuestion, index) }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // On failure the answered flag stays true, so the same question cannot be answered
            // again.
            showMessage(scope, snackbar, error.message ?: "Không thể gửi câu trả lời.")
        }
    }
}

/**
 * Leaves the room (forfeiting the match) with the wallet's authorization, resets the match's state
 * and shows HOME. A refused leave keeps the match and says why.
 */
internal fun exitMatch(
    scope: CoroutineScope,
    room: MutableState<GameRoom?>,
    account: MutableState<AuthenticatedAccount?>,
    walletRepository: ServerCoinWalletRepository,
    repository: SocketGameRepository,
    questionIndex: MutableIntState,
    selectedAnswerIndex: MutableState<Int?>,
    answered: MutableState<Boolean>,
    answerPublished: MutableState<Boolean>,
    score: MutableIntState,
    playerTotals: MutableState<Map<String, Int>>,
    matchStarting: MutableState<Boolean>,
    refreshRooms: MutableIntState,
    showExitMatchDialog: MutableState<Boolean>,
    page: MutableState<Page>,
    snackbar: SnackbarHostState,
) {
    // The dialog is closed before the request, so it does not stay open while the leave is
    // pending.
    showExitMatchDialog.value = false
    // Room and account are read before launching, so the leave targets the room held when the exit
    // was confirmed.
    val currentRoom = room.value
    val current = account.value
    scope.launch {
        try {
            // Without a room or account no request is made and only the local reset below runs.
            if (currentRoom != null && current != null) {
                leaveRoomRemotely(repository, walletRepository, current, currentRoom)
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            showMessage(scope, snackbar, error.message ?: "Không thể rời trận đấu.")
            // A refused leave returns before the reset, leaving the account on its match page.
            return@launch
        }
        room.value = null
        questionIndex.intValue = 0
        selectedAnswerIndex.value = null
        answered.value = false
        answerPublished.value = false
        score.intValue = 0
        playerTotals.value = emptyMap()
        matchStarting.value = false
        // Bumping the counter re-runs anything keyed on it, and HOME is shown only after all match
        // state is cleared.
        refreshRooms.intValue += 1
        page.value = Page.HOME
    }
}

/**
 * Takes the account back to its room once the match is over: the room reopened by the server,
 * the answer state cleared, LOBBY shown.
 */
internal fun returnToRoomAfterMatch(
    scope: CoroutineScope,
    roomState: MutableState<GameRoom?>,
    accountState: MutableState<AuthenticatedAccount?>,
    matchState: State<RealtimeMatchState?>,
    returningToRoomState: MutableState<Boolean>,
    serverRoomReturnRepository: ServerRoomReturnRepository,
    refreshRoomsState: MutableIntState,
    selectedAnswerIndexState: MutableState<Int?>,
    answeredState: MutableState<Boolean>,
    answerPublishedState: MutableState<Boolean>,
    transitionSecondsState: MutableIntState,
    pageState: MutableState<Page>,
    snackbar: SnackbarHostState,
) {
    // Needs both a room and an account; otherwise nothing happens and the flag is not set.
    val currentRoom = roomState.value ?: return
    val current = accountState.value ?: return
    // The flag blocks a second request while one is pending; ResultsScreen also disables its
    // button with it.
    if (returningToRoomState.value) return
    returningToRoomState.value = true
    scope.launch {
        try {
            // The held room is replaced by the room the server returns, and the answer state is
            // cleared only after that succeeds.
            roomState.value = withContext(Dispatchers.IO) {
                returnToRoomForMatch(serverRoomReturnRepository, currentRoom, current, matchState.value?.matchId.orEmpty())
            }
            selectedAnswerIndexState.value = null
            answeredState.value = false
            answerPublishedState.value = false
            transitionSecondsState.intValue = 0
            refreshRoomsState.intValue += 1
            pageState.value = Page.LOBBY
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            showMessage(scope, snackbar, error.message ?: "Không thể quay lại phòng.")
        } finally {
            // Reset on success, failure and cancellation alike, so the button is enabled again.
            returningToRoomState.value = false
        }
    }
}

/** Standings: players still in the match first, then by score, highest first. */
internal fun rankedPlayers(match: RealtimeMatchState, totals: Map<String, Int>): List<RealtimeMatchPlayer> =
    match.players.sortedWith(ThenByScoreDescendingComparator(ForfeitedPlayerComparator(match), totals))

/** Coins paid per account: the match's own payouts, or CoinRewardCalculator's where it gives none. */
internal fun coinPayouts(match: RealtimeMatchState, ranked: List<RealtimeMatchPlayer>, room: GameRoom?): Map<String, Long> =
    match.coinPayouts.ifEmpty {
        // Ranks follow list position, so the first ranked player gets rank 1.
        val standings = ranked.mapIndexed { index, player ->
            PlayerStanding(player.accountId, player.displayName, player.score, index + 1)
        }
        // Without a room the stake is 0 and the room size is taken as 12.
        CoinRewardCalculator.calculate(room?.stakePerPlayer ?: 0L, standings, room?.maximumPlayers ?: 12)
            .payouts.associate { it.accountId to it.amount }
    }

/** The finished match as the account's history keeps it. */
internal fun finishedMatchSummary(
    match: RealtimeMatchState,
    ranked: List<RealtimeMatchPlayer>,
    payouts: Map<String, Long>,
    room: GameRoom?,
    accountId: String,
): MatchSummary {
    // Index of the account in the standings, or -1 when it is not ranked.
    val own = ranked.indexOfFirst { it.accountId == accountId }
    // The declared winner is used when they are among the ranked players; otherwise the top-ranked
    // player, or null for an empty list.
    val winner = ranked.firstOrNull { it.accountId == match.winnerAccountId } ?: ranked.firstOrNull()
    val stake = room?.stakePerPlayer ?: 0L
    // An unranked account gets score 0 and no rank; the coin change is payout minus stake, so a
    // payout of 150 on a stake of 100 gives +50, and no payout gives -100.
    return MatchSummary(
        id = match.matchId,
        roomName = room?.name ?: "RenbeBex",
        score = ranked.getOrNull(own)?.score ?: 0,
        questionCount = match.questionCount,
        winnerAccountId = winner?.accountId,
        winnerDisplayName = winner?.displayName,
        playerRank = (own + 1).takeIf { it > 0 },
        stakePerPlayer = stake,
        coinChange = (payouts[accountId] ?: 0L) - stake,
        players = ranked.mapIndexed { index, player ->
            MatchParticipantSummary(player.accountId, player.displayName, player.score, index + 1)
        },
    )
}

@Composable
internal fun MatchCountdownScreen(room: GameRoom?, seconds: Int, onRefresh: () -> Unit, onExit: () -> Unit) {
    // System back leads to the exit action, and the frame gets no back action of its own.
    BackHandler(onBack = onExit)
    PageFrame(title = "CHUẨN BỊ", onBack = null, onRefresh = onRefresh) {
        CardBlock {
            Text(room?.name.orEmpty(), color = TextMuted, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
            Text(
                "$seconds",
                modifier = Modifier.fillMaxWidth(),
                color = Gold,
                fontSize = 64.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
            Text("Trận đấu bắt đầu sau $seconds giây", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        }
        room?.players?.forEach { Text("• ${it.displayName}", color = TextPrimary) }
        OutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.exitMatchOutlinedLabel)
    }
}

/**
 * QUESTION: the prompt, the options, the time left, who has answered, the correct option once
 * revealed, and the scores. The time left is counted down here from the question's end.
 */
@Composable
internal fun QuestionScreen(
    match: RealtimeMatchState?,
    accountId: String?,
    selectedAnswerIndex: Int?,
    answerPublished: Boolean,
    answerSubmittedAtMillis: Long,
    playerTotals: Map<String, Int>,
    centisecondsLeft: MutableIntState,
    onAnswer: (Int) -> Unit,
    onRefresh: () -> Unit,
    onExit: () -> Unit,
) {
    BackHandler(onBack = onExit)
    // Restarts for each new match, question or end time, and ignores other match updates.
    LaunchedEffect(match?.matchId, match?.currentQuestion, match?.questionEndsAt) {
        val endsAt = match?.questionEndsAt ?: 0L
        // The do-while runs at least once, so a missing or already passed end time sets 0 at once
        // and stops; otherwise the time is recomputed every 50 ms, e.g. 2,345 ms left gives 234.
        do {
            centisecondsLeft.intValue = ((endsAt - System.currentTimeMillis()) / 10).toInt().coerceAtLeast(0)
            delay(50)
        } while (centisecondsLeft.intValue > 0)
    }
    val question = match?.question
    PageFrame(
        title = match?.let { "CÂU ${it.currentQuestion + 1}/${it.questionCount}" } ?: "CÂU HỎI",
        onBack = null,
        onRefresh = onRefresh,
    ) {
        if (match == null || question == null) {
            LoadingState("Đang chờ câu hỏi…")
        } else {
            // 234 centiseconds prints as "2,34"; above 300, that is 3 seconds, the time is cyan,
            // then gold.
            val left = centisecondsLeft.intValue
            Text(
                "Còn lại: ${left / 100},${(left % 100).toString().padStart(2, '0')} giây",
                color = if (left > 300) Cyan else Gold,
                fontWeight = FontWeight.Bold,
            )
            CardBlock { Text(question.prompt, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            // The correct option is shown only once it is published for this question.
            val correct = match.lastQuestionResult?.correctIndex?.takeIf { answerPublished }
            question.options.forEachIndexed { index, option ->
                val colour = when (index) {
                    correct -> Green
                    selectedAnswerIndex -> Cyan
                    else -> NavyCard
                }
                Button(
                    onClick = { onAnswer(index) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colour,
                        contentColor = if (colour == NavyCard) TextPrimary else Navy,
                    ),
                ) {
                    // Options are lettered from A by position: index 2 is "C".
                    Text("${'A' + index}. $option", fontWeight = FontWeight.Bold)
                }
            }
            selectedAnswerIndex?.let { chosen ->
                val seconds = (answerSubmittedAtMillis - match.questionStartedAt).coerceAtLeast(0) / 1000.0
                Text("Bạn đã chọn ${'A' + chosen} sau ${"%.1f".format(seconds)} giây", color = TextMuted)
            }
            // An index outside the options prints an empty option text instead of failing.
            correct?.let { Text("Đáp án đúng: ${'A' + it}. ${question.options.getOrElse(it) { "" }}", color = Green) }
            val names = match.players.associate { it.accountId to it.displayName }
            // Accounts missing from the player list show their raw id.
            val answeredNames = match.answeredAccountIds.map { names[it] ?: it }
            Text(
                "Đã trả lời: ${answeredNames.joinToString().ifEmpty { "chưa có ai" }}",
                color = TextMuted,
                fontSize = 13.sp,
            )
            CardBlock {
                Text("ĐIỂM", color = Gold, fontWeight = FontWeight.Bold)
                // Sorted by the shared totals, falling back to each player's score from the match.
                match.players.sortedByDescending { playerTotals[it.accountId] ?: it.score }.forEach { player ->
                    val mark = if (player.accountId == accountId) " (bạn)" else ""
                    Text("${player.displayName}$mark: ${playerTotals[player.accountId] ?: player.score} điểm")
                }
            }
        }
        OutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.exitMatchOutlinedLabel)
    }
}

@Composable
internal fun ExitMatchDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = NavyElevated,
        title = { Text("Thoát trận đấu?", color = TextPrimary, fontWeight = FontWeight.Bold) },
        text = { Text("Bạn sẽ rời phòng và bị xử thua trận này; tiền cược không được hoàn lại.", color = TextMuted) },
        confirmButton = { Button(onClick = onConfirm, content = ComposableSingletons.confirmButtonLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletons.cancelExitLabel) },
    )
}

/**
 * RESULTS: the standings with each player's coins, and the way back to the room. The finished
 * match is handed once to [onFinished], with the account, for the history.
 */
@Composable
internal fun ResultsScreen(
    match: RealtimeMatchState?,
    room: GameRoom?,
    accountId: String?,
    playerTotals: Map<String, Int>,
    returning: Boolean,
    onFinished: (accountId: String, MatchSummary) -> Unit,
    onContinue: () -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    PageFrame(title = "KẾT QUẢ", onBack = onBack, onRefresh = onRefresh) {
        if (match == null || accountId == null) {
            LoadingState("Đang tải kết quả…")
        } else {
            MatchStandings(match, room, accountId, playerTotals, onFinished)
        }
        if (returning) LoadingState("Đang quay lại phòng…")
        // Disabled while a return is pending, matching the guard in returnToRoomAfterMatch.
        Button(
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth(),
            enabled = !returning,
            colors = ButtonDefaults.buttonColors(containerColor = Cyan, contentColor = Navy),
            content = ComposableSingletons.continueButtonLabel,
        )
    }
}

@Composable
private fun MatchStandings(
    match: RealtimeMatchState,
    room: GameRoom?,
    accountId: String,
    playerTotals: Map<String, Int>,
    onFinished: (accountId: String, MatchSummary) -> Unit,
) {
    val ranked = rankedPlayers(match, playerTotals)
    val payouts = coinPayouts(match, ranked, room)
    // Runs again only if the match id or status changes, or the standings leave composition and
    // come back.
    LaunchedEffect(match.matchId, match.status) {
        if (match.status == RoomStatus.FINISHED) onFinished(accountId, finishedMatchSummary(match, ranked, payouts, room, accountId))
    }
    CardBlock {
        Text(room?.name ?: "RenbeBex", color = TextMuted)
        Text("Cược ${room?.stakePerPlayer ?: 0} Coin / người", color = TextMuted, fontSize = 13.sp)
        ranked.forEachIndexed { index, player ->
            val forfeited = if (player.accountId in match.forfeitedAccountIds) " · bỏ cuộc" else ""
            val mark = if (player.accountId == accountId) " (bạn)" else ""
            Text(
                "#${index + 1} ${player.displayName}$mark: ${playerTotals[player.accountId] ?: player.score} điểm$forfeited",
                color = if (index == 0) Gold else TextPrimary,
                fontWeight = if (index == 0) FontWeight.Bold else FontWeight.Normal,
            )
            // A payout line shows for every account in the map, including amounts of 0.
            payouts[player.accountId]?.let { Text("+$it Coin", color = Green, fontWeight = FontWeight.Bold) }
        }
    }
}
