/*
 * Shows either the account's conversations, one row per peer with a player search above them, or a
 * single open conversation, depending on the remembered peer state in MessagesScreen. Choosing a
 * row or a search result sets that peer, and back or the page's back arrow clears it. The open
 * conversation merges the repository's live messages with history pages it loads into loadedPages.
 * It stores the newest sequence it has shown under a per-account, per-peer preference key, and the
 * list reads that key to count unread messages. Delete-for-me runs through a dialog driven by
 * messageToDelete, and the date helpers at the end split bubbles into day groups and label them.
 */
package com.renbebex.ui

import android.content.SharedPreferences
import android.view.ViewTreeObserver
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.renbebex.data.AuthenticatedAccount
import com.renbebex.data.DirectMessage
import com.renbebex.data.DirectMessageHistoryPage
import com.renbebex.data.DirectMessageSequenceComparator
import com.renbebex.data.DirectMessageTimestampComparator
import com.renbebex.data.FirebaseGoogleAuthRepository
import com.renbebex.data.OnlineRoomInvitee
import com.renbebex.data.SocketGameRepository
import com.renbebex.ui.theme.Cyan
import com.renbebex.ui.theme.Gold
import com.renbebex.ui.theme.Line
import com.renbebex.ui.theme.Navy
import com.renbebex.ui.theme.NavyCard
import com.renbebex.ui.theme.NavyElevated
import com.renbebex.ui.theme.TextMuted
import com.renbebex.ui.theme.TextPrimary
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Vietnamese locale, used by PlayerAvatar's uppercasing and handed to DirectMessageRow for its
 * formatting.
 */
private val messageLocale = Locale("vi", "VN")

/** Bubbles of one sender stay in one group unless this much time passes between them. */
private const val GROUP_GAP_MILLIS = 5 * 60 * 1000L

/**
 * MESSAGES: the conversations the account's mailbox holds, the player search, and one open
 * conversation with its older pages, sending and delete-for-me. Messages arrive live through
 * [SocketGameRepository.directMessages].
 */
@Composable
internal fun MessagesScreen(
    account: MutableState<AuthenticatedAccount?>,
    authRepository: FirebaseGoogleAuthRepository,
    repository: SocketGameRepository,
    appPreferences: SharedPreferences,
    draft: MutableState<String>,
    sending: MutableState<Boolean>,
    sendError: MutableState<String?>,
    messageToDelete: MutableState<DirectMessage?>,
    deleteInProgress: MutableState<Boolean>,
    deleteError: MutableState<String?>,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    // The signed-in subject tells the account's own messages from the peer's and is part of every
    // last-read preference key.
    val me = account.value?.subject.orEmpty()
    val messages by repository.directMessages.collectAsState()
    // Null shows the conversation list; a non-null peer shows that conversation. It is set only
    // through ConversationList's onOpen and cleared by back.
    val peer = remember { mutableStateOf<OnlineRoomInvitee?>(null) }
    // Each refresh bumps this counter, and Conversation keys its newest-page load on it, so a
    // refresh reloads the open conversation as well as calling onRefresh.
    val reload = remember { mutableIntStateOf(0) }
    val open = peer.value
    // The messages of the pages the open conversation loaded, beside the repository's live ones.
    val loadedPages = remember(open?.accountId) { mutableStateOf<List<DirectMessage>>(emptyList()) }
    // Only enabled while a conversation is open, so the system back then returns to the list; on
    // the list this handler does not intercept back.
    BackHandler(enabled = open != null) { peer.value = null }
    // The page's back arrow closes an open conversation first and only calls onBack from the list.
    PageFrame(
        title = open?.displayName ?: "TIN NHẮN",
        onBack = if (open != null) ({ peer.value = null }) else onBack,
        onRefresh = {
            onRefresh()
            reload.intValue += 1
        },
        scrollable = false,
    ) {
        if (open == null) {
            ConversationList(me, messages, account, authRepository, repository, appPreferences) { peer.value = it }
        } else {
            Conversation(
                me, open, messages, loadedPages, account, authRepository, repository, appPreferences, reload.intValue,
                draft, sending, sendError, messageToDelete, deleteError,
            )
        }
    }
    // Placed outside PageFrame so the dialog can appear over either view whenever a message is
    // selected for deletion.
    messageToDelete.value?.let { selected ->
        DeleteMessageDialog(selected, account, authRepository, repository, loadedPages, messageToDelete, deleteInProgress, deleteError)
    }
}

/** The newest sequence of [peerId]'s conversation this device has shown, kept per account. */
private fun lastReadKey(me: String, peerId: String) = "direct_last_read_${me}_$peerId"

/**
 * Returns the other party of a message: the recipient when this account sent it, otherwise the
 * sender. ConversationList groups by this peer and names each row after it.
 */
private fun peerOf(message: DirectMessage, me: String): OnlineRoomInvitee =
    if (message.senderAccountId == me) {
        OnlineRoomInvitee(message.recipientAccountId, message.recipientDisplayName, message.recipientPhotoUrl)
    } else {
        OnlineRoomInvitee(message.senderAccountId, message.senderDisplayName, message.senderPhotoUrl)
    }

/**
 * Both failures throw IllegalStateException with a user-facing message; every caller here catches
 * Exception and shows error.message, so these texts reach the screen.
 */
private suspend fun idToken(account: MutableState<AuthenticatedAccount?>, authRepository: FirebaseGoogleAuthRepository): String {
    val current = account.value ?: error("Phiên đăng nhập không còn hợp lệ.")
    return authRepository.firebaseIdToken(current.subject) ?: error("Phiên đăng nhập Firebase đã hết hạn.")
}

/**
 * Lists the search results, if any, above the account's conversations; tapping either kind of row
 * calls onOpen with that peer.
 */
@Composable
private fun ColumnScope.ConversationList(
    me: String,
    messages: List<DirectMessage>,
    account: MutableState<AuthenticatedAccount?>,
    authRepository: FirebaseGoogleAuthRepository,
    repository: SocketGameRepository,
    appPreferences: SharedPreferences,
    onOpen: (OnlineRoomInvitee) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<OnlineRoomInvitee>?>(null) }
    val searching = remember { mutableStateOf(false) }
    val searchError = remember { mutableStateOf<String?>(null) }
    // The same comparator construction that Conversation uses to sort a thread, so "newest" means
    // the same thing in both views.
    val comparator = remember { DirectMessageSequenceComparator(DirectMessageTimestampComparator()) }
    // One row per peer, the newest conversation first.
    val conversations = remember(messages, me) {
        // Groups messages by the other party, pairs each thread with its greatest message, then
        // sorts by those messages in descending order by swapping the compare arguments. For
        // example, threads whose newest sequences are 5 and 9 list the 9 thread first.
        messages.groupBy { peerOf(it, me).accountId }.values
            .map { thread -> thread.maxWith(comparator) to thread }
            .sortedWith { left, right -> comparator.compare(right.first, left.first) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.weight(1f),
            singleLine = true,
            placeholder = { Text("Tên hoặc email người chơi") },
        )
        // Disabled while a search runs, so only one search request is in flight from this button
        // at a time.
        TextButton(
            enabled = !searching.value,
            onClick = {
                searching.value = true
                searchError.value = null
                scope.launch {
                    // query.value is read inside the IO block, after the token is fetched, so the
                    // text sent is whatever the field holds at that moment.
                    try {
                        val token = idToken(account, authRepository)
                        results.value = withContext(Dispatchers.IO) { SearchDirectUsersAction(repository, query.value, token)() }
                    } catch (error: Exception) {
                        // Cancellation is rethrown so that leaving the screen ends the coroutine
                        // instead of showing an error.
                        if (error is CancellationException) throw error
                        searchError.value = error.message ?: "Không tìm được người chơi."
                    }
                    // Reached after success or a caught error; when the coroutine is cancelled the
                    // flag stays as it is.
                    searching.value = false
                }
            },
        ) { Text("TÌM", color = Cyan, fontWeight = FontWeight.Bold) }
    }
    if (searching.value) LoadingState("Đang tìm người chơi...")
    searchError.value?.let { OfflineNotice("Không tìm được người chơi", it) }
    LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Results are null before the first search, so nothing shows; an empty result shows the
        // not-found text. Results sit above the conversations, followed by a divider.
        results.value?.let { found ->
            if (found.isEmpty()) item { Text("Không tìm thấy người chơi nào.", color = TextMuted) }
            found.forEach { user ->
                item(key = "user_${user.accountId}") {
                    PeerRow(user, "Mở cuộc trò chuyện", null) { onOpen(user) }
                }
            }
            item { HorizontalDivider(color = Line) }
        }
        if (conversations.isEmpty()) item { Text("Chưa có cuộc trò chuyện nào.", color = TextMuted) }
        conversations.forEach { (latest, thread) ->
            val user = peerOf(latest, me)
            // Read from preferences on every composition of this list; the Conversation effect
            // writes this key while a thread is open.
            val lastRead = appPreferences.getLong(lastReadKey(me, user.accountId), 0L)
            // Counts only the peer's own messages newer than the stored sequence. For example,
            // with last read 7 and peer messages 6, 8 and 9, the badge reads "2 mới"; a count of
            // zero shows no badge.
            val unread = thread.count { it.senderAccountId == user.accountId && it.sequence > lastRead }
            item(key = "thread_${user.accountId}") {
                PeerRow(user, latest.message, if (unread > 0) "$unread mới" else null) { onOpen(user) }
            }
        }
    }
}

@Composable
private fun PeerRow(user: OnlineRoomInvitee, detail: String, badge: String?, onClick: () -> Unit) {
    // clickable comes after background and before padding, so the whole rounded card, padding
    // included, reacts to taps.
    Row(
        Modifier.fillMaxWidth().background(NavyCard, RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The photo URL is passed but PlayerAvatar draws only the initial.
        PlayerAvatar(user.displayName, user.photoUrl, 36)
        Column(Modifier.weight(1f)) {
            Text(user.displayName, color = TextPrimary, fontWeight = FontWeight.Bold)
            Text(detail, color = TextMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The badge is optional; ConversationList passes it only for unread counts, and search
        // results pass null.
        badge?.let { Text(it, color = Gold, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
    }
}

/**
 * Shows one conversation: loads its newest page on opening and on each refresh, loads older pages
 * on request, keeps the view on the newest message, records what has been shown as read, and sends
 * from the draft field.
 */
@Composable
private fun ColumnScope.Conversation(
    me: String,
    peer: OnlineRoomInvitee,
    messages: List<DirectMessage>,
    loadedPages: MutableState<List<DirectMessage>>,
    account: MutableState<AuthenticatedAccount?>,
    authRepository: FirebaseGoogleAuthRepository,
    repository: SocketGameRepository,
    appPreferences: SharedPreferences,
    reload: Int,
    draft: MutableState<String>,
    sending: MutableState<Boolean>,
    sendError: MutableState<String?>,
    messageToDelete: MutableState<DirectMessage?>,
    deleteError: MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    val historyLoading = remember { mutableStateOf(false) }
    val historyError = remember { mutableStateOf<String?>(null) }
    val historyHasMore = remember { mutableStateOf(false) }
    val newestPageLoads = remember { mutableIntStateOf(0) }
    // A random id kept across recompositions and handed as mutable state to sendMessage along with
    // each send.
    val clientMessageId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Merges live and loaded messages, keeps those to or from this peer, and drops repeated ids;
    // the first copy, the live one, wins. The result is then sorted with the shared comparator.
    val thread = remember(messages, loadedPages.value, peer.accountId) {
        (messages + loadedPages.value).filter { peer.accountId == it.senderAccountId || peer.accountId == it.recipientAccountId }
            .distinctBy { it.id }
            .sortedWith(DirectMessageSequenceComparator(DirectMessageTimestampComparator()))
    }
    // Fixed when the conversation opens: the first of the peer's messages this device had not shown.
    val unreadMessageId = remember(peer.accountId) {
        val lastRead = appPreferences.getLong(lastReadKey(me, peer.accountId), 0L)
        // Null when no peer message is newer than the stored sequence, which leaves no unread
        // marker.
        thread.firstOrNull { it.senderAccountId == peer.accountId && it.sequence > lastRead }?.id
    }
    // Runs when the conversation opens and whenever the last message's sequence changes.
    LaunchedEffect(peer.accountId, thread.lastOrNull()?.sequence) {
        val key = lastReadKey(me, peer.accountId)
        val newest = thread.maxOfOrNull { it.sequence } ?: return@LaunchedEffect
        // Only ever raises the stored value. For example, if 12 is stored and the newest shown is
        // 15, it becomes 15, but a newest of 10 leaves 12.
        if (newest > appPreferences.getLong(key, 0L)) appPreferences.edit().putLong(key, newest).apply()
    }
    // A null cursor asks for the newest page, and a sequence asks for the page before it. Each
    // page is merged into loadedPages without repeated ids, and the page is returned so callers
    // can read hasMore.
    val onOpenConversation: suspend (String, Long?) -> DirectMessageHistoryPage = { target, before ->
        loadDirectHistory(account, authRepository, repository, target, before)
            .also { page -> loadedPages.value = (loadedPages.value + page.messages).distinctBy { it.id } }
    }
    // The newest page on opening and on each refresh; each older page is added to the same pages.
    LaunchedEffect(peer.accountId, reload) {
        historyLoading.value = true
        historyError.value = null
        try {
            // An error keeps the previous hasMore value and leaves the loaded pages unchanged.
            historyHasMore.value = onOpenConversation(peer.accountId, null).hasMore
            // Bumped only after a successful load; the scroll effect keyed on it then jumps to the
            // newest message.
            newestPageLoads.intValue++
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            historyError.value = error.message ?: "Không tải được cuộc trò chuyện."
        }
        historyLoading.value = false
    }

    val listState = rememberLazyListState()
    val isNearLatest = remember { mutableStateOf(true) }
    // The "older" button, when present, is item 0, so thread index i is list item i + 1. For
    // example, 20 messages with more history make 21 items, with the newest at index 20.
    val itemCount = thread.size + if (historyHasMore.value) 1 else 0
    LaunchedEffect(listState) {
        // "Near latest" means the last visible index is within two of the end. For example, with
        // 21 items, a last visible index of 19 counts. An empty layout gives 0 ≥ −2, so it starts
        // as true.
        snapshotFlow {
            val info = listState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 2
        }.distinctUntilChanged().collect(NearLatestCollector(isNearLatest))
    }
    val view = LocalView.current
    val keyboardVisible = remember { mutableStateOf(false) }
    // The listener recomputes IME visibility from the root insets on each global layout pass.
    // RememberKeyboardVisibilityDisposable is the effect's dispose result, built from the view and
    // the listener.
    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            keyboardVisible.value = ViewCompat.getRootWindowInsets(view)?.isVisible(WindowInsetsCompat.Type.ime()) == true
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        RememberKeyboardVisibilityDisposable(view, listener)
    }
    // Once the newest page is in, on opening and on each refresh, the newest message is in view.
    LaunchedEffect(newestPageLoads.intValue) {
        // Guarded by isNotEmpty because an empty thread would make the target index −1, or point
        // at the button alone.
        if (thread.isNotEmpty()) listState.scrollToItem(itemCount - 1)
    }
    // A new message, or the keyboard opening, scrolls to the newest one unless the reader has
    // scrolled up into older messages; their own messages always come into view.
    LaunchedEffect(thread.lastOrNull()?.id, keyboardVisible.value) {
        // Scrolls when the reader is near the end or when the last message is the account's own. A
        // peer's message that arrives while the reader is scrolled up leaves the position alone.
        if (thread.isNotEmpty() && (isNearLatest.value || thread.last().senderAccountId == me)) {
            listState.scrollToItem(itemCount - 1)
        }
    }

    if (historyLoading.value) LoadingState("Đang tải tin nhắn...")
    historyError.value?.let { OfflineNotice("Không tải được tin nhắn", it) }
    // Each group starts at a new sender, after a gap over five minutes, or on a new local day. For
    // example, one sender at 10:00 and again at 10:06 gives two groups, because six minutes is
    // over the gap.
    val displayGroupStarts = remember(thread) {
        thread.indices.filter { index ->
            index == 0 || thread[index - 1].senderAccountId != thread[index].senderAccountId ||
                thread[index].timestamp - thread[index - 1].timestamp > GROUP_GAP_MILLIS ||
                directMessageDayKey(thread[index - 1].timestamp) != directMessageDayKey(thread[index].timestamp)
        }.toSet()
    }
    // Built each composition from the current thread, group starts and unread id; the lazy list
    // calls it with the item scope and a thread index.
    val row = DirectMessageRow(
        thread, me, displayGroupStarts, thread, messageLocale, unreadMessageId, messageToDelete, deleteError,
    )
    LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
        if (historyHasMore.value) {
            // Shown only while the last load reported more history. It is disabled during any
            // history load, so older-page requests do not overlap.
            item(key = "older") {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    TextButton(
                        enabled = !historyLoading.value,
                        onClick = {
                            val oldest = thread.minOfOrNull { it.sequence } ?: return@TextButton
                            scope.launch {
                                loadOlderMessages(historyLoading, historyError, onOpenConversation, peer, oldest, historyHasMore)
                            }
                        },
                        content = ComposableSingletons.loadOlderMessagesLabel,
                    )
                }
            }
        }
        if (thread.isEmpty() && !historyLoading.value) {
            item { Text("Hãy gửi lời chào đầu tiên.", color = TextMuted) }
        }
        // Keys are message ids, so rows keep their identity when older pages are merged in ahead
        // of them.
        items(
            count = thread.size,
            key = IndexedItemKey({ _, message -> (message as DirectMessage).id }, thread),
            contentType = IndexedItemContentType(thread),
        ) { index -> row(this, index) }
    }
    // Set by sendMessage on failure and cleared when the next send starts.
    sendError.value?.let { Text(it, color = Gold, fontSize = 13.sp) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = draft.value,
            onValueChange = { draft.value = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text("Nhập tin nhắn") },
            maxLines = 4,
        )
        // Disabled while a send is in flight; sendMessage receives the sending state along with
        // the draft and error states.
        TextButton(
            enabled = !sending.value,
            onClick = {
                sending.value = true
                sendError.value = null
                // The sent draft clears focus and hides the keyboard, so the send ends on the
                // main thread.
                scope.launch(Dispatchers.Main) {
                    // The draft text is read when the coroutine starts, and the send goes through
                    // this account's token to the open peer.
                    sendMessage(
                        { target, text, id -> sendDirectMessageFromAccount(account, authRepository, repository, target, text, id) },
                        peer.accountId, draft.value, clientMessageId, focusManager, keyboard, draft, sendError, sending,
                    )
                }
            },
        ) { Text("GỬI", color = Cyan, fontWeight = FontWeight.Bold) }
    }
}

/**
 * Confirms a delete-for-me of one message. Confirming calls deleteMessage with a lambda that
 * fetches the token, calls the server, and then removes the id from the loaded pages.
 */
@Composable
private fun DeleteMessageDialog(
    selected: DirectMessage,
    account: MutableState<AuthenticatedAccount?>,
    authRepository: FirebaseGoogleAuthRepository,
    repository: SocketGameRepository,
    loadedPages: MutableState<List<DirectMessage>>,
    messageToDelete: MutableState<DirectMessage?>,
    deleteInProgress: MutableState<Boolean>,
    deleteError: MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    // Tapping outside or pressing back cannot close the dialog while a delete is running.
    AlertDialog(
        onDismissRequest = { if (!deleteInProgress.value) messageToDelete.value = null },
        containerColor = NavyElevated,
        icon = ComposableSingletons.deleteMessageIcon,
        title = ComposableSingletons.deleteMessageTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Tin nhắn chỉ bị xóa ở phía bạn.", color = TextMuted)
                deleteError.value?.let { Text(it, color = Gold) }
            }
        },
        confirmButton = {
            Button(
                enabled = !deleteInProgress.value,
                colors = ButtonDefaults.buttonColors(containerColor = Cyan, contentColor = Navy),
                onClick = {
                    deleteInProgress.value = true
                    scope.launch {
                        // deleteMessage receives the selected message and the dialog states; the
                        // lambda it is given does the actual removal.
                        deleteMessage(
                            { id ->
                                val token = idToken(account, authRepository)
                                // The server call runs on the IO dispatcher; if it throws, the
                                // next line is skipped and the message stays in loadedPages.
                                withContext(Dispatchers.IO) { removeDirectMessageForMe(repository, id, token) }
                                // Only the loaded pages are filtered here; a copy in the
                                // repository's live list is not touched by this lambda.
                                loadedPages.value = loadedPages.value.filterNot { it.id == id }
                            },
                            selected, messageToDelete, deleteError, deleteInProgress,
                        )
                    }
                },
            ) { Text("XÓA", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(
                enabled = !deleteInProgress.value,
                onClick = { messageToDelete.value = null },
                content = ComposableSingletons.deleteDialogCancelLabel,
            )
        },
    )
}

/** A player's picture as a plain circle with the first letter of the name (no images are loaded). */
@Composable
internal fun PlayerAvatar(displayName: String, photoUrl: String?, size: Int) {
    // The circle uses the size in dp, and the letter is 45% of it in sp; for example, 36 gives a
    // 16.2 sp letter.
    Box(Modifier.size(size.dp).background(Cyan, CircleShape), contentAlignment = Alignment.Center) {
        // Blank names trim to nothing and show "?".
        Text(
            displayName.trim().take(1).uppercase(messageLocale).ifEmpty { "?" },
            color = Navy,
            fontSize = (size * 0.45f).sp,
            fontWeight = FontWeight.Black,
        )
    }
}

@Composable
internal fun MessageDaySeparator(label: String) {
    // A day separator is the plain, non-highlighted divider.
    MessageThreadDivider(label, false)
}

/** A line across the thread with [label] in its middle; [highlighted] draws it in gold. */
@Composable
internal fun MessageThreadDivider(label: String, highlighted: Boolean) {
    // In the highlighted style, both the label and the lines turn gold; otherwise the label is
    // muted and the lines use the line color.
    val color = if (highlighted) Gold else TextMuted
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(Modifier.weight(1f), color = if (highlighted) Gold else Line)
        Text(label, Modifier.padding(horizontal = 10.dp), color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        HorizontalDivider(Modifier.weight(1f), color = if (highlighted) Gold else Line)
    }
}

/** The local calendar day of a message, equal for messages of the same day. */
internal fun directMessageDayKey(timestamp: Long): Long =
    Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()

/**
 * Counts whole local days between today and the message's day in the same system zone. For
 * example, a message from the previous local day gives 1, "Hôm qua"; anything else, including
 * future days, gets the full weekday and date pattern.
 */
internal fun directMessageDayLabel(timestamp: Long, locale: Locale): String {
    val days = LocalDate.now().toEpochDay() - directMessageDayKey(timestamp)
    return when (days) {
        0L -> "Hôm nay"
        1L -> "Hôm qua"
        else -> SimpleDateFormat("EEEE, dd/MM/yyyy", locale).format(Date(timestamp))
    }
}

/**
 * Always a 24-hour hours:minutes time with no date part.
 */
internal fun formatDirectMessageTimestamp(timestamp: Long, locale: Locale): String =
    SimpleDateFormat("HH:mm", locale).format(Date(timestamp))
