/*
 * Keeps one Socket.IO connection to the game server and turns it into state flows for cached
 * rooms, the active match, room invites, room chat and private messages. Outgoing calls go through
 * request, which blocks until the server acknowledges and throws unless the reply carries ok true;
 * server pushes registered in init update the same flows. One lock guards the room cache, the
 * active room code, the match-recovery bookkeeping and the read-merge-write steps on match and
 * room chat state, so each published room map is a copy taken under it. After the first connect,
 * every later connect resyncs the active room, and every connect re-sends the stored presence and
 * private chat profiles on a background IO scope. Joining a room or accepting an invite reads its
 * Firebase token from the presence profile, so registerPresence has to run first.
 */
package com.renbebex.data

import android.util.Log
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements RealtimeMatchRepository over the socket. Every public method that calls request
 * blocks the calling thread for up to TIMEOUT_SECONDS, or 45 seconds for room:leave, while it
 * waits for an acknowledgement.
 */
class SocketGameRepository : RealtimeMatchRepository {
    /**
     * Tries websocket first and falls back to polling. Because reconnection is on, the client
     * reconnects by itself and fires EVENT_CONNECT again, and the connect handler in init relies
     * on that to resync.
     */
    private val socket: Socket =
        IO.socket(
            SERVER_URL,
            IO.Options.builder()
                .setTransports(arrayOf("websocket", "polling"))
                .setReconnection(true)
                .build()
        )
    /**
     * Guards rooms, activeRoomCode, hasConnectedBefore and recoveryRequestedRoomIds, and
     * serialises the read-modify-write steps on _matchState and _roomChatMessages.
     */
    private val lock = Any()
    /**
     * Keyed by room id and insertion-ordered, so snapshots list rooms in the order they were first
     * cached; putting an existing id again keeps its position.
     */
    private val rooms = linkedMapOf<String, GameRoom>()
    /**
     * Holds the room code rather than the id; activeRoomIdLocked turns it into an id by scanning
     * rooms, so that lookup yields null once the room drops out of the cache.
     */
    private var activeRoomCode: String? = null
    /**
     * Replaced with a fresh immutable copy of rooms by publishSnapshotsLocked after every change
     * to the cache.
     */
    private val _roomSnapshots = MutableStateFlow<Map<String, GameRoom>>(emptyMap())
    val roomSnapshots: StateFlow<Map<String, GameRoom>> = _roomSnapshots.asStateFlow()
    /**
     * Null means no match is shown. It is cleared when the player leaves or switches to a room
     * with a different code.
     */
    private val _matchState = MutableStateFlow<RealtimeMatchState?>(null)
    override val matchState: StateFlow<RealtimeMatchState?> = _matchState.asStateFlow()
    /**
     * Only the latest invite is held: a new push replaces it, and respondToRoomInvite and
     * unregisterPresence clear it.
     */
    private val _incomingRoomInvite = MutableStateFlow<IncomingRoomInvite?>(null)
    val incomingRoomInvite: StateFlow<IncomingRoomInvite?> = _incomingRoomInvite.asStateFlow()
    /**
     * Set from room:invite:status pushes; a blank message becomes null, and answering an invite
     * clears it.
     */
    private val _roomInviteStatus = MutableStateFlow<String?>(null)
    val roomInviteStatus: StateFlow<String?> = _roomInviteStatus.asStateFlow()
    /**
     * Chat lists keyed by room id, each capped at the newest 100 messages by the room:chat:message
     * handler.
     */
    private val _roomChatMessages =
        MutableStateFlow<Map<String, List<RoomChatMessage>>>(emptyMap())
    val roomChatMessages: StateFlow<Map<String, List<RoomChatMessage>>> =
        _roomChatMessages.asStateFlow()
    /**
     * mergeDirectMessage keeps this list sorted by timestamp, then sequence, and capped at 500.
     * The echo in sendDirectMessage appends without sorting.
     */
    private val _directMessages = MutableStateFlow<List<DirectMessage>>(emptyList())
    val directMessages: StateFlow<List<DirectMessage>> = _directMessages.asStateFlow()
    /**
     * Highest message sequence seen so far; it is sent as afterSequence when syncing and as
     * directMessagesCursor when registering. It only grows, through maxOf, until
     * clearMessageHistory resets it to 0.
     */
    @Volatile internal var directMessagesCursor = 0L
    /**
     * The account whose private messages are kept. While it is null, mergeDirectMessage drops
     * every message.
     */
    @Volatile private var activePrivateChatAccountId: String? = null
    /**
     * Runs blocking request calls away from socket listeners. SupervisorJob keeps one failed job
     * from cancelling the others.
     */
    private val reconnectScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Ids of rooms with a recovery lookup in flight, or one that has not yet been answered by a
     * match state.
     */
    private val recoveryRequestedRoomIds = mutableSetOf<String>()
    @Volatile private var connected = false
    /**
     * Stays false until the first EVENT_CONNECT, which tells the first connection apart from
     * reconnects.
     */
    private var hasConnectedBefore = false
    /**
     * The player resyncRoom uses to rejoin a waiting room. It is set by createRoom, joinRoom and
     * an accepted invite, and cleared by leaveRoom.
     */
    @Volatile private var activePlayer: RoomPlayer? = null
    /**
     * Profile sent with presence:register and re-sent on each connect. It is also where
     * withAuthenticatedRoomPayload reads the Firebase token, and updateRoomAuthToken changes it in
     * place.
     */
    @Volatile private var presenceProfile: JSONObject? = null
    /**
     * Profile re-sent on each connect through syncPrivateAccount; unregisterPrivateChatAccount
     * sets it to null.
     */
    @Volatile private var privateChatProfile: JSONObject? = null

    /**
     * All listeners are registered before socket.connect() below, so no event that arrives once
     * connected finds a missing handler.
     */
    init {
        socket.on(Socket.EVENT_CONNECT) {
            Log.i(TAG, "socket connected socketId=${socket.id()}")
            // Reading and flipping hasConnectedBefore in one locked step means the first connect
            // yields null and later connects yield the active room code, if one is set.
            val roomCode = synchronized(lock) {
                val shouldRejoin = hasConnectedBefore
                hasConnectedBefore = true
                connected = true
                activeRoomCode.takeIf { shouldRejoin }
            }
            // The resync calls block waiting for acknowledgements, so they are launched on
            // reconnectScope rather than run inside the listener.
            roomCode?.let { code ->
                reconnectScope.launch { resyncRoomAfterConnect(code) }
            }
            // Unlike the room resync, this runs on every connect, the first one included, whenever
            // a profile is stored.
            presenceProfile?.let { profile ->
                reconnectScope.launch { registerPresence(profile) }
            }
            privateChatProfile?.let { profile ->
                reconnectScope.launch { syncPrivateAccount(profile) }
            }
        }
        // Leaves rooms, match state and profiles as they are; the next EVENT_CONNECT uses them to
        // recover.
        socket.on(Socket.EVENT_DISCONNECT) {
            connected = false
            Log.w(TAG, "socket disconnected socketId=${socket.id()}")
        }
        // A single room snapshot, optionally with its match. The room is cached without becoming
        // active.
        socket.on("room:updated") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            val roomJson = payload.optJSONObject("room") ?: return@on
            // runCatching logs a room that fails to parse and drops it, so one bad push cannot
            // break the listener.
            runCatching { parseRoom(roomJson) }
                .onSuccess { room ->
                    cacheRoom(room)
                    // A PLAYING room with no match in the push asks the server for a full lookup;
                    // requestMatchRecovery lets only one such lookup run per room.
                    val matchJson = payload.optJSONObject("match")
                    if (matchJson != null) {
                        publishMatchState(matchJson)
                    } else if (room.status == RoomStatus.PLAYING) {
                        requestMatchRecovery(room)
                    }
                }
                .onFailure { Log.e(TAG, "Không thể đọc snapshot phòng.", it) }
        }
        // toIncomingRoomInvite returns null for a blank inviteId or a missing or negative
        // seatIndex, and such invites are ignored.
        socket.on("room:invited") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            toIncomingRoomInvite(payload)?.let { invite ->
                _incomingRoomInvite.value = invite
            }
        }
        socket.on("room:invite:status") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            _roomInviteStatus.value = payload.optString("message").takeIf { it.isNotBlank() }
        }
        socket.on("room:chat:message") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            val roomId = payload.optString("roomId").takeIf { it.isNotBlank() } ?: return@on
            // Reads the message key first and uses text only when message is blank after trimming.
            val text = payload.optString("message").trim()
                .ifBlank { payload.optString("text").trim() }
            // A push without an id is dropped before the text check, and one whose text is blank
            // under both keys is dropped just after.
            val id = payload.optString("id").takeIf { it.isNotBlank() } ?: return@on
            if (text.isBlank()) return@on
            val message = RoomChatMessage(
                id = id,
                roomId = roomId,
                accountId = payload.optString("accountId"),
                displayName = payload.optString("displayName", "Người chơi"),
                message = text,
                timestamp = payload.optLong("timestamp", payload.optLong("sentAt", System.currentTimeMillis()))
            )
            Log.i(TAG, "received room:chat:message roomId=$roomId messageId=$id accountId=${message.accountId}")
            // Per room, distinctBy keeps the copy already stored for a repeated id, and only the
            // newest 100 messages are kept. Under the lock, as leaving a room clears its chat.
            synchronized(lock) {
                // Example: a room holding 100 messages gets a new id, so the list becomes 101 and
                // takeLast drops the oldest one; a repeated id leaves the list unchanged.
                val current = _roomChatMessages.value.toMutableMap()
                current[roomId] = (current[roomId].orEmpty() + message)
                    .distinctBy { it.id }
                    .takeLast(100)
                _roomChatMessages.value = current
            }
        }
        // toDirectMessage drops rows without ids, accounts or text, and mergeDirectMessage then
        // drops messages that do not involve the active private chat account.
        socket.on("direct:message") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            toDirectMessage(payload)?.let { message ->
                Log.i(TAG, "received direct:message id=${message.id} from=${message.senderAccountId} to=${message.recipientAccountId}")
                mergeDirectMessage(message)
            }
        }
        // Removes the message locally by id; update applies the filter atomically against
        // concurrent merges.
        socket.on("direct:message:hidden") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            val messageId = payload.optString("messageId").takeIf { it.isNotBlank() } ?: return@on
            _directMessages.update { messages -> messages.filterNot { it.id == messageId } }
        }
        socket.on("direct:messages:sync") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            mergeDirectMessages(payload.optJSONArray("messages"))
            // A push without a cursor reads as 0, so maxOf leaves the current cursor as it is.
            directMessagesCursor = maxOf(
                directMessagesCursor,
                payload.optLong("cursor", 0L)
            )
        }
        // Replaces the whole room cache with the pushed list, so rooms missing from the list, the
        // active one included, are removed.
        socket.on("rooms:changed") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            val roomsJson = payload.optJSONArray("rooms") ?: return@on
            // getOrDefault turns a parse failure of any entry into an empty list, and the clear
            // below runs on that list as well.
            runCatching { parseRooms(roomsJson) }
                .getOrDefault(emptyList())
                .also { parsed ->
                    synchronized(lock) {
                        rooms.clear()
                        parsed.forEach { room -> rooms[room.id] = room }
                        publishSnapshotsLocked()
                    }
                }
        }
        // The payload is an envelope with room and match objects, so it goes through
        // publishMatchEnvelope rather than publishMatchState.
        socket.on("match:started") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            val matchJson = payload.optJSONObject("match")
            Log.i(
                TAG,
                "received match:started socketId=${socket.id()} roomId=${payload.optJSONObject("room")?.optString("id")} keys=${payload.keys().asSequence().toList()} directId=${payload.optString("id")} directStatus=${payload.optString("status")} matchId=${matchJson?.optString("id")} status=${matchJson?.optString("status")} question=${matchJson?.optInt("currentQuestion")}"
            )
            publishMatchEnvelope(payload)
        }
        // Here the payload is the match state itself, with id, status and currentQuestion at the
        // top level.
        socket.on("match:progress") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            logIncomingMatch("match:progress", payload)
            publishMatchState(payload)
        }
        socket.on("match:question:result") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            Log.i(
                TAG,
                "received match:question:result socketId=${socket.id()} matchId=${_matchState.value?.matchId} question=${payload.optInt("questionIndex", -1)}"
            )
            // Merged into the current match state under the lock, so it has effect only once a
            // match state exists.
            publishQuestionResult(payload)
        }
        // The final state goes through publishMatchState, so a FINISHED status is copied onto the
        // cached active room.
        socket.on("match:finished") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            logIncomingMatch("match:finished", payload)
            publishMatchState(payload)
        }
        socket.connect()
    }

    /**
     * The Locked suffix means the caller must already hold lock; rooms is read without taking it
     * again.
     */
    private fun publishSnapshotsLocked() {
        _roomSnapshots.value = rooms.toMap()
    }

    /**
     * Stores or replaces one room by id. With makeActive, it also makes this room the active one,
     * and switching to a different code first clears the match state and the old room's chat.
     * Example: active code ABC, then cacheRoom(XYZ, true) sets matchState to null and drops ABC's
     * chat list.
     */
    private fun cacheRoom(room: GameRoom, makeActive: Boolean = false) {
        synchronized(lock) {
            if (makeActive) {
                val oldCode = activeRoomCode
                if (oldCode != null && oldCode != room.code) {
                    _matchState.value = null
                    // The old room's id is found in the cache by code. If that room is no longer
                    // cached, its chat list stays.
                    rooms.values.firstOrNull { it.code == activeRoomCode }?.id?.let { oldRoomId ->
                        _roomChatMessages.value = _roomChatMessages.value - oldRoomId
                    }
                }
            }
            // The old id is looked up before this put, so the new room is never mistaken for the
            // old one.
            rooms[room.id] = room
            if (makeActive) activeRoomCode = room.code
            publishSnapshotsLocked()
        }
    }

    /**
     * Merges into the cache without removing anything, unlike the rooms:changed handler, which
     * replaces the cache.
     */
    private fun cacheRooms(parsed: List<GameRoom>) {
        synchronized(lock) {
            parsed.forEach { room -> rooms[room.id] = room }
            publishSnapshotsLocked()
        }
    }

    /**
     * Looks the room up by code and makes it active again; if it is still WAITING and activePlayer
     * is not seated, it first rejoins with the stored token. Any failure is logged and swallowed,
     * so the caller never sees an exception.
     */
    internal fun resyncRoom(code: String) {
        try {
            val response = request("room:lookup", JSONObject().put("code", code))
            val room = parseRoom(
                response.optJSONObject("room")
                    ?: error("Máy chủ không trả về snapshot phòng sau khi kết nối lại.")
            )
            val player = activePlayer
            // Only a waiting room is rejoined; in any other status the looked-up snapshot is
            // cached as it stands.
            if (room.status == RoomStatus.WAITING && player != null) {
                val alreadySeated = room.players.any { it.accountId == player.accountId }
                if (!alreadySeated) {
                    val joinResponse = request(
                        "room:join",
                        playerPayload(player).put("code", code).withAuthenticatedRoomPayload()
                    )
                    // The joined room and the join response replace the lookup result, and the
                    // early return skips caching the stale lookup snapshot.
                    val joined = joinResponse.optJSONObject("room")?.let(::parseRoom)
                        ?: error("Server did not return the rejoined room.")
                    cacheRoom(joined, makeActive = true)
                    publishMatchEnvelope(joinResponse)
                    return
                }
            }
            cacheRoom(room, makeActive = true)
            publishMatchEnvelope(response)
        } catch (e: Exception) {
            Log.e(TAG, "Không thể đồng bộ phòng sau khi kết nối lại.", e)
        }
    }

    /**
     * Returns at once when already connected; otherwise it connects and waits up to
     * TIMEOUT_SECONDS for EVENT_CONNECT, and throws IllegalStateException if the socket still is
     * not connected.
     */
    private fun ensureConnected() {
        if (socket.connected()) {
            connected = true
            return
        }
        val latch = CountDownLatch(1)
        val listener = Emitter.Listener { latch.countDown() }
        // The one-shot listener is registered before connect() is called, so a connect that
        // completes before await is still counted.
        socket.once(Socket.EVENT_CONNECT, listener)
        if (!socket.connected()) socket.connect()
        // If the wait times out, connected() is checked once more to cover a connection that
        // completed without this listener firing; only when both fail does it throw.
        if (!latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS) && !socket.connected()) {
            throw IllegalStateException("Không kết nối được máy chủ RenbeBex. Kiểm tra game-api.renbebex.example.")
        }
        connected = true
    }

    // Emits the event and blocks until the server acknowledges it with an "ok" response.
    internal fun request(event: String, payload: JSONObject = JSONObject()): JSONObject {
        // Example: an ack of {"ok":false,"message":"Full"} throws IllegalStateException("Full");
        // an ack with no JSON argument throws the invalid-response error; no ack in time throws
        // the timeout error.
        ensureConnected()
        var response: JSONObject? = null
        // room:start only adds log lines; its payload and handling are the same as for any other
        // event.
        if (event == "room:start") {
            val roomId = synchronized(lock) { activeRoomIdLocked() }
            Log.i(TAG, "sending room:start socketId=${socket.id()} roomId=$roomId")
        }
        val latch = CountDownLatch(1)
        Log.i(TAG, "socket emit event=$event payloadKeys=${payload.keys().asSequence().toList()}")
        // The ack runs on the socket's thread. The latch countDown and await order the write to
        // response before it is read below.
        socket.emit(event, payload, Ack { args ->
            response = args.firstOrNull() as? JSONObject
            Log.i(TAG, "socket ack event=$event ok=${response?.optBoolean("ok")} reason=${response?.optString("message")}")
            if (event == "room:start") {
                val match = response?.optJSONObject("match")
                Log.i(TAG, "room:start ACK socketId=${socket.id()} ok=${response?.optBoolean("ok")} roomId=${response?.optJSONObject("room")?.optString("id")} keys=${response?.keys()?.asSequence()?.toList()} directId=${response?.optString("id")} directStatus=${response?.optString("status")} matchId=${match?.optString("id")} status=${match?.optString("status")} question=${match?.optInt("currentQuestion")}")
            }
            latch.countDown()
        })
        // room:leave gets 45 seconds; every other event waits TIMEOUT_SECONDS (8).
        val acknowledgementSeconds = if (event == "room:leave") 45L else TIMEOUT_SECONDS
        if (!latch.await(acknowledgementSeconds, TimeUnit.SECONDS)) {
            throw IllegalStateException("Máy chủ không phản hồi yêu cầu $event.")
        }
        val result = response ?: throw IllegalStateException("Phản hồi máy chủ không hợp lệ.")
        // A reply without an ok key counts as a failure, and the server's message becomes the
        // exception text.
        if (!result.optBoolean("ok", false)) {
            if (event == "room:start") {
                Log.w(TAG, "room:start rejected socketId=${socket.id()}")
            }
            throw IllegalStateException(result.optString("message", "Yêu cầu thất bại."))
        }
        return result
    }

    /**
     * A reply without a rooms array gives an empty list. The listed rooms are merged into the
     * cache and nothing is removed.
     */
    override fun publicRooms(): List<GameRoom> =
        request("rooms:list").optJSONArray("rooms").orEmpty().let(::parseRooms).also(::cacheRooms)

    /**
     * Stores the profile before sending it. Even if this request throws, the next connect re-sends
     * it, and room joins can read its token.
     */
    fun registerPresence(
        accountId: String,
        displayName: String,
        photoUrl: String?,
        firebaseIdToken: String
    ) {
        val profile = JSONObject()
            .put("accountId", accountId)
            .put("displayName", displayName)
            .put("photoUrl", photoUrl ?: JSONObject.NULL)
            .put("firebaseIdToken", firebaseIdToken)
        presenceProfile = profile
        request("presence:register", profile)
    }

    /**
     * Sends nothing; it only swaps the token inside the stored profile, so later joins and the
     * next reconnect's presence registration use it. Throws if registerPresence has not stored a
     * profile yet.
     */
    fun updateRoomAuthToken(firebaseIdToken: String) {
        require(firebaseIdToken.isNotBlank()) { "Phiên đăng nhập Firebase đã hết hạn. Hãy đăng nhập lại." }
        presenceProfile?.put("firebaseIdToken", firebaseIdToken)
            ?: error("Phiên đăng nhập chưa sẵn sàng. Vui lòng thử lại.")
    }

    /**
     * Registers the private chat account, merges the first batch of messages, raises the cursor
     * and pages the rest through syncDirectMessages when hasMore is set. Returns the server's
     * stranger-messages setting, true when the key is absent.
     */
    fun registerPrivateChatAccount(
        accountId: String,
        displayName: String,
        photoUrl: String?,
        firebaseIdToken: String
    ): Boolean {
        require(firebaseIdToken.isNotBlank()) { "Phiên đăng nhập Firebase đã hết hạn. Hãy đăng nhập lại." }
        require(accountId.isNotBlank()) { "Tài khoản đăng nhập không hợp lệ." }
        // Set before the request so mergeDirectMessage accepts the messages returned in the reply.
        activePrivateChatAccountId = accountId
        val profile = JSONObject()
            .put("accountId", accountId)
            .put("displayName", displayName)
            .put("photoUrl", photoUrl ?: JSONObject.NULL)
            .put("firebaseIdToken", firebaseIdToken)
        privateChatProfile = profile
        // The profile is copied through toString, so adding directMessagesCursor to the payload
        // does not add it to the stored privateChatProfile.
        val response = request(
            "direct:account:register",
            JSONObject(profile.toString()).put("directMessagesCursor", directMessagesCursor)
        )
        mergeDirectMessages(response.optJSONArray("directMessages"))
        directMessagesCursor = maxOf(
            directMessagesCursor,
            response.optLong("cursor", 0L)
        )
        // syncDirectMessages starts from the cursor raised just above, so it only fetches what
        // this reply left out.
        if (response.optBoolean("hasMore", false)) {
            syncDirectMessages(firebaseIdToken)
        }
        return response.optBoolean("allowStrangerMessages", true)
    }

    /**
     * Returns the value the server confirms, or the requested value when the reply omits it.
     */
    fun updatePrivateMessagePrivacy(firebaseIdToken: String, allowStrangerMessages: Boolean): Boolean {
        require(firebaseIdToken.isNotBlank()) { "Phiên đăng nhập Firebase đã hết hạn. Hãy đăng nhập lại." }
        val response = request(
            "direct:privacy:set",
            JSONObject()
                .put("firebaseIdToken", firebaseIdToken)
                .put("allowStrangerMessages", allowStrangerMessages)
        )
        return response.optBoolean("allowStrangerMessages", allowStrangerMessages)
    }

    /**
     * Clears the local account first, so pushes arriving from now on are dropped. The server call
     * is only made while connected, and runCatching swallows its failure. Stored messages remain
     * until clearMessageHistory.
     */
    fun unregisterPrivateChatAccount() {
        privateChatProfile = null
        activePrivateChatAccountId = null
        if (socket.connected()) {
            runCatching { request("direct:account:unregister") }
        }
    }

    /**
     * Same pattern as unregisterPrivateChatAccount: with the profile gone, reconnects no longer
     * re-register and room joins fail the token check.
     */
    fun unregisterPresence() {
        presenceProfile = null
        if (socket.connected()) {
            runCatching { request("presence:unregister") }
        }
        _incomingRoomInvite.value = null
    }

    /**
     * Resets local history only; nothing is sent. With the cursor back at 0, the next sync or
     * registration asks for messages from the start.
     */
    fun clearMessageHistory() {
        _roomChatMessages.value = emptyMap()
        _directMessages.value = emptyList()
        directMessagesCursor = 0L
        activePrivateChatAccountId = null
    }

    fun searchDirectUsers(query: String, firebaseIdToken: String): List<OnlineRoomInvitee> {
        val normalized = query.trim()
        // A blank query returns an empty list without contacting the server.
        if (normalized.isEmpty()) return emptyList()
        val response = request(
            "users:search",
            JSONObject()
                .put("query", normalized)
                .put("firebaseIdToken", firebaseIdToken)
        )
        // Rows that are not objects or have a blank accountId are skipped; missing names fall back
        // to a default.
        val users = response.optJSONArray("users") ?: JSONArray()
        return buildList {
            for (index in 0 until users.length()) {
                val user = users.optJSONObject(index) ?: continue
                val id = user.optString("accountId").takeIf { it.isNotBlank() } ?: continue
                add(
                    OnlineRoomInvitee(
                        accountId = id,
                        displayName = user.optString("displayName", "Người chơi"),
                        photoUrl = user.optNullableString("photoUrl")
                    )
                )
            }
        }
    }

    /**
     * Loads up to 200 messages of one conversation; beforeSequence, when given, pages back to
     * older messages. Returns every valid row of the page, while the shared flow keeps only rows
     * involving the active account.
     */
    fun loadDirectConversation(
        targetAccountId: String,
        firebaseIdToken: String,
        beforeSequence: Long? = null
    ): DirectMessageHistoryPage {
        val response = request(
            "direct:messages:get",
            JSONObject()
                .put("targetAccountId", targetAccountId)
                .put("firebaseIdToken", firebaseIdToken)
                .put("limit", 200)
                .apply {
                    if (beforeSequence != null) put("beforeSequence", beforeSequence)
                }
        )
        val rows = response.optJSONArray("messages")
        // advanceCursor is false because an older page must not move the sync position. Example:
        // with the cursor at 900, a page with sequences 100 to 299 leaves it at 900.
        mergeDirectMessages(rows, advanceCursor = false)
        return DirectMessageHistoryPage(
            messages = directMessageList(rows),
            hasMore = response.optBoolean("hasMore")
        )
    }

    /**
     * Pulls messages after the cursor page by page until the server reports no more. Each page
     * advances the cursor through merged message sequences and the reply's cursor.
     */
    fun syncDirectMessages(firebaseIdToken: String) {
        do {
            val requestedCursor = directMessagesCursor
            val response = request(
                "direct:messages:sync",
                JSONObject()
                    .put("firebaseIdToken", firebaseIdToken)
                    .put("afterSequence", requestedCursor)
            )
            mergeDirectMessages(response.optJSONArray("messages"))
            // A reply without a cursor defaults to the current value, so the cursor stays as the
            // merged messages left it.
            directMessagesCursor = maxOf(
                directMessagesCursor,
                response.optLong("cursor", directMessagesCursor)
            )
            val hasMore = response.optBoolean("hasMore")
            // Stops an endless loop: hasMore with no progress throws IllegalStateException.
            // Example: cursor 40, an empty page with hasMore true leaves the cursor at 40 and the
            // check fails; a page reaching 60 lets the loop continue.
            check(!hasMore || directMessagesCursor > requestedCursor) {
                "Private message sync did not advance its cursor."
            }
        } while (hasMore)
    }

    /**
     * Parses the presence list with the same rules as searchDirectUsers: rows without an accountId
     * are skipped.
     */
    fun onlineInvitees(): List<OnlineRoomInvitee> =
        request("presence:list").optJSONArray("users").orEmpty().let { users ->
            buildList {
                for (index in 0 until users.length()) {
                    val user = users.optJSONObject(index) ?: continue
                    val id = user.optString("accountId").takeIf { it.isNotBlank() } ?: continue
                    add(
                        OnlineRoomInvitee(
                            accountId = id,
                            displayName = user.optString("displayName", "Người chơi"),
                            photoUrl = user.optNullableString("photoUrl")
                        )
                    )
                }
            }
        }

    /**
     * The result of the acknowledgement is not used; request still throws when the server rejects
     * the invite.
     */
    fun inviteToRoom(roomId: String, seatIndex: Int, targetAccountId: String) {
        request(
            "room:invite",
            JSONObject()
                .put("roomId", roomId)
                .put("seatIndex", seatIndex)
                .put("targetAccountId", targetAccountId)
        )
    }

    fun sendRoomChat(roomId: String, text: String, firebaseIdToken: String) {
        // Trims the text, then cuts it to the first 300 characters.
        val normalized = text.trim().take(300)
        // The token is checked before the blank-text check, so a blank token throws even for an
        // empty message.
        require(firebaseIdToken.isNotBlank()) { "Phiên đăng nhập Firebase đã hết hạn. Hãy đăng nhập lại." }
        // Empty text returns quietly, and no local copy is added; the chat flow changes only
        // through the room:chat:message handler or when a room is left.
        if (normalized.isBlank()) return
        request(
            "room:chat:send",
            JSONObject()
                .put("roomId", roomId)
                .put("message", normalized)
                .put("firebaseIdToken", firebaseIdToken)
        )
        Log.i(TAG, "sent room:chat:send roomId=$roomId length=${normalized.length}")
    }

    fun sendDirectMessage(
        targetAccountId: String,
        text: String,
        firebaseIdToken: String,
        clientMessageId: String
    ) {
        // Unlike room chat, blank text or any blank id throws IllegalArgumentException here.
        val normalized = text.trim().take(300)
        require(targetAccountId.isNotBlank()) { "Hãy chọn người nhận tin nhắn." }
        require(normalized.isNotBlank()) { "Tin nhắn không được để trống." }
        require(firebaseIdToken.isNotBlank()) { "Phiên đăng nhập Firebase đã hết hạn. Hãy đăng nhập lại." }
        require(clientMessageId.isNotBlank()) { "Tin nhắn thiếu mã nhận diện." }
        Log.i(
            TAG,
            "private send invoked recipient=$targetAccountId clientMessageId=$clientMessageId roomIdIncluded=false"
        )
        val response = request(
            "direct:message:send",
            JSONObject()
                .put("targetAccountId", targetAccountId)
                .put("message", normalized)
                .put("firebaseIdToken", firebaseIdToken)
                .put("clientMessageId", clientMessageId)
        )
        // The server's echo is appended at the end without the sort, the account filter or the
        // cursor update that mergeDirectMessage applies. distinctBy keeps an already stored copy
        // of the same id.
        response.optJSONObject("message")?.let(::toDirectMessage)?.let { echoedMessage ->
            _directMessages.update { messages ->
                (messages + echoedMessage)
                    .distinctBy { it.id }
                    .takeLast(500)
            }
        }
        Log.i(
            TAG,
            "private send acknowledged event=direct:message:send recipient=$targetAccountId clientMessageId=$clientMessageId"
        )
    }

    fun deleteDirectMessageForMe(messageId: String, firebaseIdToken: String) {
        require(messageId.isNotBlank()) { "Tin nhắn không hợp lệ." }
        require(firebaseIdToken.isNotBlank()) { "Phiên đăng nhập Firebase đã hết hạn. Hãy đăng nhập lại." }
        request(
            "direct:message:delete-for-me",
            JSONObject()
                .put("messageId", messageId)
                .put("firebaseIdToken", firebaseIdToken)
        )
        // Removed locally only after the server acknowledged the deletion; a rejection throws
        // before this line runs.
        _directMessages.update { messages -> messages.filterNot { it.id == messageId } }
    }

    /**
     * Answers an invite. A decline returns null; an acceptance returns the room the player is now
     * in and makes it active.
     */
    fun respondToRoomInvite(
        invite: IncomingRoomInvite,
        accept: Boolean,
        player: RoomPlayer?
    ): GameRoom? {
        val response = request(
            "room:invite:respond",
            JSONObject()
                .put("inviteId", invite.inviteId)
                .put("accepted", accept)
                .apply {
                    // Player details and the presence token are sent only when accepting with a
                    // player; withAuthenticatedRoomPayload throws if no presence token is stored.
                    if (accept && player != null) {
                        put("accountId", player.accountId)
                        put("displayName", player.displayName)
                        put("photoUrl", player.photoUrl ?: JSONObject.NULL)
                        withAuthenticatedRoomPayload()
                    }
                }
        )
        // Both invite flows are cleared only after the server accepted the answer; a failed
        // request leaves the invite shown.
        _incomingRoomInvite.value = null
        _roomInviteStatus.value = null
        if (!accept) return null

        val accountId = player?.accountId
        // With no player, any room is accepted; otherwise the player's accountId must be seated in
        // it.
        fun admitsPlayer(room: GameRoom): Boolean =
            accountId == null || room.players.any { it.accountId == accountId }

        // Prefer the room sent with the response; otherwise look it up by code.
        val room = response.optJSONObject("room")
            ?.let { roomJson -> runCatching { parseRoom(roomJson) }.getOrNull() }
            ?.takeIf { it.id == invite.roomId && it.code == invite.roomCode && admitsPlayer(it) }
            ?: roomByCode(invite.roomCode)
                ?.takeIf { it.id == invite.roomId && admitsPlayer(it) }
            ?: throw IllegalStateException("Không thể tải phòng sau khi chấp nhận lời mời.")
        // The room in the reply must match the invite's id and code; otherwise a lookup by code
        // must match the id. When both fail, IllegalStateException is thrown after the invite
        // flows were already cleared.
        activePlayer = player
        cacheRoom(room, makeActive = true)
        return room
    }

    /**
     * Looks a room up by code without making it active. A blank code, a reply without a room or
     * any failure gives null, and failures are logged rather than thrown.
     */
    override fun roomByCode(code: String): GameRoom? {
        val normalized = code.trim()
        if (normalized.isEmpty()) return null
        return try {
            val response = request("room:lookup", JSONObject().put("code", normalized))
            val room = parseRoom(response.optJSONObject("room") ?: return null)
            cacheRoom(room)
            // A match in the reply is published, and a PLAYING room without one starts recovery.
            publishMatchEnvelope(response)
            room
        } catch (e: Exception) {
            Log.e(TAG, "Không thể tìm phòng theo mã.", e)
            null
        }
    }

    override fun createRoom(
        visibility: RoomVisibility,
        stakePerPlayer: Long,
        player: RoomPlayer,
        maximumPlayers: Int
    ): GameRoom {
        // Only capacities 2, 3 and 12 and the listed stakes pass; anything else throws
        // IllegalArgumentException before any request is made.
        require(maximumPlayers in setOf(2, 3, 12)) { "Số người chơi không hợp lệ." }
        require(
            stakePerPlayer in listOf(
                0L, 100L, 200L, 500L, 1_000L, 2_000L, 5_000L
            )
        ) { "Mức cược không hợp lệ." }
        val response = request(
            "room:create",
            playerPayload(player)
                .put("visibility", visibility.name)
                .put("stakePerPlayer", stakePerPlayer)
                .apply {
                    // Example: a capacity of 12 sends no maximumPlayers key, while 2 or 3 sends
                    // it.
                    if (maximumPlayers != 12) put("maximumPlayers", maximumPlayers)
                }
        )
        return parseRoom(response.optJSONObject("room") ?: error("Máy chủ không trả về phòng vừa tạo.")).also {
            activePlayer = player
            cacheRoom(it, makeActive = true)
            publishMatchEnvelope(response)
        }
    }

    /**
     * Needs a stored presence token through withAuthenticatedRoomPayload; a reply without a room
     * throws with the raw reply in the message.
     */
    override fun joinRoom(code: String, player: RoomPlayer): GameRoom {
        val normalized = code.trim()
        require(normalized.isNotEmpty()) { "Mày chưa nhập mã phòng." }
        val response = request(
            "room:join",
            playerPayload(player)
                .put("code", normalized)
                .withAuthenticatedRoomPayload()
        )
        val room = response.optJSONObject("room")?.let(::parseRoom)
            ?: error("Server đã phản hồi nhưng không trả về thông tin phòng: $response")
        return room.also {
            activePlayer = player
            cacheRoom(it, makeActive = true)
            publishMatchEnvelope(response)
        }
    }

    /**
     * Only maximumPlayers is sent; roomId is used only to check the reply, and accountId is not
     * used.
     */
    override fun updateRoomCapacity(roomId: String, accountId: String, maximumPlayers: Int): GameRoom {
        require(maximumPlayers in setOf(2, 3, 12)) { "Sức chứa phòng không hợp lệ." }
        val envelope = request(
            "room:capacity",
            JSONObject().put("maximumPlayers", maximumPlayers)
        )
        // Accepts the room either nested one level deeper under room.room or directly under room.
        val roomJson = envelope.optJSONObject("room")?.optJSONObject("room")
            ?: envelope.optJSONObject("room")
            ?: error("Máy chủ không trả về trạng thái phòng sau khi đổi sức chứa.")
        val room = parseRoom(roomJson)
        // A reply for another room throws IllegalArgumentException before anything is cached.
        require(room.id == roomId) { "Máy chủ trả về nhầm phòng." }
        return room.also { cacheRoom(it, makeActive = true) }
    }

    override fun setPlayerReady(roomId: String, accountId: String, isReady: Boolean): GameRoom {
        // Only the ready flag is sent; roomId and accountId are not part of the payload.
        val response = request("room:ready", JSONObject().put("isReady", isReady))
        val roomJson = response.optJSONObject("room")
            ?: error("Máy chủ không trả về trạng thái phòng.")
        return parseRoom(roomJson).also { cacheRoom(it, makeActive = true) }
    }

    override fun leaveRoom(
        roomId: String,
        accountId: String,
        walletAuthorization: CoinWalletAuthorization?
    ) {
        // Notifies the server only while connected; if that request throws, the local state below
        // stays unchanged. While disconnected, local state is cleared without telling the server.
        if (socket.connected()) {
            request(
                "room:leave",
                JSONObject().apply {
                    walletAuthorization?.let { authorization ->
                        put("firebaseIdToken", authorization.firebaseIdToken)
                    }
                }
            )
        }
        // Clears the room, active code, player, match and that room's chat in one locked step, so
        // collectors never see the match of a room that was left.
        synchronized(lock) {
            rooms.remove(roomId)
            activeRoomCode = null
            activePlayer = null
            _matchState.value = null
            _roomChatMessages.value = _roomChatMessages.value - roomId
            publishSnapshotsLocked()
        }
    }

    /**
     * Online rooms have no demo players, so this always throws.
     */
    override fun addDevelopmentPlayer(roomId: String): GameRoom =
        throw IllegalStateException("Không thể thêm người chơi demo vào phòng online.")

    /**
     * Returns no questions; questions arrive later through matchState.
     */
    override fun startMatch(roomId: String, accountId: String): List<QuizQuestion> {
        startRealtimeMatch(roomId, accountId)
        return emptyList()
    }

    /**
     * Starting without a host is always refused with IllegalStateException.
     */
    override fun startMatchAutomatically(roomId: String): List<QuizQuestion> =
        throw IllegalStateException("Trận realtime chỉ được host bắt đầu bằng room:start.")

    override fun startRealtimeMatch(roomId: String, accountId: String) {
        // The room has to be in the cache; the host check uses this cached copy, not a fresh
        // lookup.
        val room = synchronized(lock) { rooms[roomId] }
            ?: throw IllegalStateException("Không tìm thấy phòng đang hoạt động.")
        val isHost = room.players.any { it.accountId == accountId && it.isHost }
        check(isHost) { "Chỉ chủ phòng mới được bắt đầu trận." }
        // No room id is sent; the reply goes through publishMatchEnvelope.
        val response = request("room:start")
        publishMatchEnvelope(response)
    }

    override fun submitMatchAnswer(matchId: String, questionIndex: Int, choice: Int) {
        val response = request(
            "match:answer",
            JSONObject()
                .put("matchId", matchId)
                .put("questionIndex", questionIndex)
                .put("choice", choice)
        )
        // The acknowledgement may carry the updated state under state; without it, matchState
        // waits for the next push.
        response.optJSONObject("state")?.let(::publishMatchState)
    }

    /**
     * Nothing to do here; the server ends the match and sends match:finished.
     */
    override fun finishMatch(roomId: String) = Unit

    /**
     * No spectator data is available over this connection, so the result is always null.
     */
    override fun spectatorSnapshot(roomId: String): SpectatorMatchSnapshot? = null

    /**
     * Handles a reply or push that may carry a room and a match. The room is cached without
     * becoming active. When there is no match and the room is PLAYING, it starts recovery. A
     * recovery lookup that again lacks a match lands here with its id still in the set, so it does
     * not loop.
     */
    private fun publishMatchEnvelope(payload: JSONObject) {
        payload.optJSONObject("room")?.let { roomJson ->
            runCatching { parseRoom(roomJson) }
                .onSuccess(::cacheRoom)
                .onFailure { Log.e(TAG, "Không thể đọc phòng trong sự kiện trận.", it) }
        }
        payload.optJSONObject("match")?.let(::publishMatchState)
        // The room is parsed again here; a parse failure has already been logged above, so
        // getOrNull just skips it.
        if (payload.optJSONObject("match") == null) {
            payload.optJSONObject("room")?.let { roomJson ->
                runCatching { parseRoom(roomJson) }.getOrNull()
                    ?.takeIf { it.status == RoomStatus.PLAYING }
                    ?.let(::requestMatchRecovery)
            }
        }
    }

    // Looks the room up again, at most once per room until a match state arrives.
    private fun requestMatchRecovery(room: GameRoom) {
        // Set.add returns false when the id is already present, so at most one lookup is in flight
        // per room until publishMatchState, or a failed lookup, removes the id.
        val shouldRequest = synchronized(lock) { recoveryRequestedRoomIds.add(room.id) }
        // Every further PLAYING snapshot without a match returns here while the first lookup is
        // still unanswered.
        if (!shouldRequest) return
        Log.w(TAG, "PLAYING room has no match payload; requesting authoritative room snapshot roomId=${room.id}")
        // request blocks, so the lookup runs on reconnectScope; the calling listener returns at
        // once.
        reconnectScope.launch {
            try {
                val response = request("room:lookup", JSONObject().put("code", room.code))
                val hasMatch = response.optJSONObject("match") != null
                Log.i(TAG, "room:lookup recovery roomId=${room.id} keys=${response.keys().asSequence().toList()} hasMatch=$hasMatch")
                publishMatchEnvelope(response)
                // A successful lookup without a match leaves the id in the set, so later PLAYING
                // snapshots do not retry until a match state clears it.
                if (!hasMatch) {
                    Log.e(TAG, "authoritative room snapshot omitted match state roomId=${room.id}")
                }
            } catch (error: Exception) {
                Log.e(TAG, "room:lookup match recovery failed roomId=${room.id}", error)
                // A failed lookup re-arms recovery, so the next PLAYING snapshot tries again.
                synchronized(lock) { recoveryRequestedRoomIds.remove(room.id) }
            }
        }
    }

    // Ignores states for an earlier question of the same match and merges answers for the same question.
    private fun publishMatchState(json: JSONObject) {
        // Parse errors are logged and dropped. Example: current match M at question 3 with
        // answered {a}; an incoming M at 3 with {b} becomes {a, b}; an incoming M at 2 is ignored;
        // a new match N at 0 replaces the state.
        runCatching { parseMatchState(json) }.onSuccess { state ->
            val accepted = synchronized(lock) {
                val current = _matchState.value
                if (current?.matchId == state.matchId && state.currentQuestion < current.currentQuestion) {
                    Log.w(
                        TAG,
                        "ignored stale match state matchId=${state.matchId} incomingQuestion=${state.currentQuestion} currentQuestion=${current.currentQuestion}"
                    )
                    return@synchronized false
                }
                val mergedState = if (
                    current?.matchId == state.matchId &&
                    current.currentQuestion == state.currentQuestion
                ) {
                    state.copy(
                        answeredAccountIds = state.answeredAccountIds + current.answeredAccountIds,
                        lastQuestionResult = state.lastQuestionResult ?: current.lastQuestionResult
                    )
                } else {
                    state
                }
                _matchState.value = mergedState
                // Clears the recovery flag only for the active room, found by its code.
                activeRoomIdLocked()?.let(recoveryRequestedRoomIds::remove)
                Log.i(
                    TAG,
                    "matchState updated roomId=${activeRoomIdLocked()} matchId=${mergedState.matchId} status=${mergedState.status} question=${mergedState.currentQuestion} questionEndsAt=${mergedState.questionEndsAt} answered=${mergedState.answeredAccountIds.size}"
                )
                true
            }
            if (!accepted) return@onSuccess
            // A second locked step copies the match status onto the cached active room, but only
            // to PLAYING or FINISHED, so a match state never moves a room back to WAITING.
            synchronized(lock) {
                val room = rooms.values.firstOrNull { it.id == activeRoomIdLocked() }
                if (room != null && room.status != state.status &&
                    state.status in setOf(RoomStatus.PLAYING, RoomStatus.FINISHED)
                ) {
                    rooms[room.id] = room.copy(status = state.status)
                    publishSnapshotsLocked()
                }
            }
        }.onFailure { Log.e(TAG, "Không thể đọc trạng thái trận.", it) }
    }

    private fun logIncomingMatch(event: String, payload: JSONObject) {
        Log.i(
            TAG,
            "received $event socketId=${socket.id()} matchId=${payload.optString("id")} status=${payload.optString("status")} question=${payload.optInt("currentQuestion", -1)} questionEndsAt=${payload.optLong("questionEndsAt", 0L)}"
        )
    }

    /**
     * Does nothing when no match state exists, because the copy runs through a safe call. The
     * result replaces the players and the answered set, rather than adding to them.
     */
    private fun publishQuestionResult(json: JSONObject) {
        val result = runCatching { parseQuestionResult(json) }.getOrElse {
            Log.e(TAG, "Không thể đọc kết quả câu hỏi.", it)
            return
        }
        // Under the lock, as publishMatchState merges into the same state.
        synchronized(lock) {
            _matchState.value = _matchState.value?.copy(
                players = result.players,
                answeredAccountIds = result.answers.map { it.accountId }.toSet(),
                lastQuestionResult = result
            )
        }
    }

    private fun parseMatchState(json: JSONObject): RealtimeMatchState {
        // A blank id throws IllegalArgumentException; callers wrap this in runCatching and log it.
        val matchId = json.optString("id").ifBlank { throw IllegalArgumentException("Server không trả về mã trận.") }
        val questionJson = json.optJSONObject("question")
        val question = questionJson?.let {
            RealtimeMatchQuestion(
                prompt = it.optString("prompt"),
                options = it.optJSONArray("options").toStringList()
            )
        }
        // A missing or unknown status becomes PLAYING, and a missing questionCount becomes 20.
        return RealtimeMatchState(
            matchId = matchId,
            status = runCatching { RoomStatus.valueOf(json.optString("status", RoomStatus.PLAYING.name)) }
                .getOrDefault(RoomStatus.PLAYING),
            currentQuestion = json.optInt("currentQuestion", 0),
            questionCount = json.optInt("questionCount", 20),
            questionStartedAt = json.optLong("questionStartedAt", 0L),
            questionEndsAt = json.optLong("questionEndsAt", 0L),
            question = question,
            players = json.optJSONArray("players").toMatchPlayers(),
            answeredAccountIds = json.optJSONArray("answeredAccountIds").orEmpty().let { array ->
                buildSet { for (index in 0 until array.length()) array.optString(index).takeIf(String::isNotBlank)?.let(::add) }
            },
            lastQuestionResult = json.optJSONObject("lastQuestionResult")?.let(::parseQuestionResult),
            reason = json.optString("reason").takeIf { it.isNotBlank() && it != "null" },
            winnerAccountId = json.optString("winnerAccountId").takeIf { it.isNotBlank() && it != "null" },
            forfeitedAccountIds = json.optJSONArray("forfeitedAccountIds").orEmpty().let { array ->
                buildSet { for (index in 0 until array.length()) array.optString(index).takeIf(String::isNotBlank)?.let(::add) }
            },
            coinPayouts = json.optJSONArray("coinPayouts").orEmpty().let { array ->
                buildMap {
                    for (index in 0 until array.length()) {
                        val row = array.optJSONObject(index) ?: continue
                        val accountId = row.optString("accountId").takeIf { it.isNotBlank() } ?: continue
                        // Rows without an accountId are skipped; for a repeated accountId, the
                        // later row wins.
                        put(accountId, row.optLong("amount", 0L))
                    }
                }
            }
        )
    }

    /**
     * A missing correctIndex becomes -1, and a missing or null choice stays null, marking an
     * unanswered question.
     */
    private fun parseQuestionResult(json: JSONObject): RealtimeQuestionResult =
        RealtimeQuestionResult(
            questionIndex = json.optInt("questionIndex", 0),
            correctIndex = json.optInt("correctIndex", -1),
            answers = json.optJSONArray("answers").orEmpty().let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        val answer = array.optJSONObject(index) ?: continue
                        add(
                            RealtimeMatchAnswer(
                                accountId = answer.optString("accountId"),
                                choice = answer.optNullableInt("choice"),
                                correct = answer.optBoolean("correct")
                            )
                        )
                    }
                }
            },
            players = json.optJSONArray("players").toMatchPlayers(),
            revealedAt = json.optLong("revealedAt", 0L)
        )

    /**
     * The caller must hold lock. It scans the cache for the active code, so it returns null when
     * no code is set or that room is not cached.
     */
    private fun activeRoomIdLocked(): String? {
        val code = activeRoomCode ?: return null
        return rooms.values.firstOrNull { it.code == code }?.id
    }

    /**
     * A missing array gives an empty list.
     */
    private fun JSONArray?.toStringList(): List<String> = buildList {
        val array = this@toStringList ?: return@buildList
        for (index in 0 until array.length()) add(array.optString(index))
    }

    private fun JSONArray?.toMatchPlayers(): List<RealtimeMatchPlayer> = buildList {
        val array = this@toMatchPlayers ?: return@buildList
        for (index in 0 until array.length()) {
            val player = array.optJSONObject(index) ?: continue
            add(
                RealtimeMatchPlayer(
                    accountId = player.optString("accountId"),
                    displayName = player.optString("displayName", "Người chơi"),
                    score = player.optInt("score", 0)
                )
            )
        }
    }

    /**
     * Tells an absent or null value apart from 0, which plain optInt would return for both.
     */
    private fun JSONObject.optNullableInt(key: String): Int? =
        if (!has(key) || isNull(key)) null else optInt(key)

    /**
     * Missing photo and seat are sent as JSON null, so both keys are always present.
     */
    private fun playerPayload(player: RoomPlayer): JSONObject = JSONObject()
        .put("accountId", player.accountId)
        .put("displayName", player.displayName)
        .put("photoUrl", player.photoUrl ?: JSONObject.NULL)
        .put("seatIndex", player.seatIndex ?: JSONObject.NULL)

    /**
     * Throws IllegalStateException when there is no presence profile or its token is blank.
     */
    private fun JSONObject.withAuthenticatedRoomPayload(): JSONObject {
        val token = presenceProfile?.optString("firebaseIdToken").orEmpty()
        if (token.isNotBlank()) return put("firebaseIdToken", token)
        error("Phiên đăng nhập chưa sẵn sàng. Vui lòng thử lại.")
    }

    private fun JSONArray?.orEmpty(): JSONArray = this ?: JSONArray()

    /**
     * Entries that are not objects are skipped; an exception from parseRoom propagates to the
     * caller.
     */
    private fun parseRooms(array: JSONArray): List<GameRoom> =
        buildList {
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let { add(parseRoom(it)) }
            }
        }

    /**
     * Missing fields take defaults: status WAITING, visibility PUBLIC, 5 to 12 players. A negative
     * or missing seat becomes null, canStart stays null when absent or null, and a player without
     * an accountId is kept with an empty id.
     */
    private fun parseRoom(json: JSONObject): GameRoom {
        val playersArray = json.optJSONArray("players").orEmpty()
        val players = buildList {
            for (index in 0 until playersArray.length()) {
                val player = playersArray.optJSONObject(index) ?: continue
                add(
                    RoomPlayer(
                        accountId = player.optString("accountId"),
                        displayName = player.optString("displayName", "Người chơi"),
                        isHost = player.optBoolean("isHost"),
                        photoUrl = player.optString("photoUrl").takeIf { it.isNotBlank() && it != "null" },
                        isReady = player.optBoolean("isReady"),
                        seatIndex = player.optInt("seatIndex", -1).takeIf { it >= 0 }
                    )
                )
            }
        }
        return GameRoom(
            id = json.optString("id"),
            name = json.optString("name", "Phòng RenbeBex"),
            code = json.optString("code"),
            visibility = runCatching {
                RoomVisibility.valueOf(json.optString("visibility", RoomVisibility.PUBLIC.name))
            }.getOrDefault(RoomVisibility.PUBLIC),
            stakePerPlayer = json.optLong("stakePerPlayer", 0L),
            players = players,
            status = runCatching { RoomStatus.valueOf(json.optString("status", RoomStatus.WAITING.name)) }
                .getOrDefault(RoomStatus.WAITING),
            minimumPlayers = json.optInt("minimumPlayers", 5),
            maximumPlayers = json.optInt("maximumPlayers", 12),
            serverCanStart = if (json.has("canStart") && !json.isNull("canStart")) json.optBoolean("canStart") else null,
            reservedSeats = json.optJSONArray("reservedSeats").orEmpty().let { array ->
                buildSet { for (index in 0 until array.length()) add(array.optInt(index)) }
            }
        )
    }

    /**
     * An invite needs a non-blank inviteId and a seatIndex of at least 0; a missing seat reads as
     * -1, so the invite is dropped.
     */
    private fun toIncomingRoomInvite(obj: JSONObject): IncomingRoomInvite? {
        val inviteId = obj.optString("inviteId").takeIf { it.isNotBlank() } ?: return null
        return IncomingRoomInvite(
            inviteId = inviteId,
            roomId = obj.optString("roomId"),
            roomCode = obj.optString("roomCode"),
            roomName = obj.optString("roomName", "RenbeBex"),
            stakePerPlayer = obj.optLong("stakePerPlayer", 0L),
            inviterAccountId = obj.optString("inviterAccountId"),
            inviterDisplayName = obj.optString("inviterDisplayName", "Người chơi"),
            inviterPhotoUrl = obj.optNullableString("inviterPhotoUrl"),
            seatIndex = obj.optInt("seatIndex", -1)
        ).takeIf { it.seatIndex >= 0 }
    }

    /**
     * Returns null unless id, sender, recipient and trimmed text are all present. A missing
     * timestamp becomes the local time and a missing sequence becomes 0.
     */
    private fun toDirectMessage(obj: JSONObject): DirectMessage? {
        val id = obj.optString("id").takeIf { it.isNotBlank() } ?: return null
        val senderAccountId = obj.optString("senderAccountId").takeIf { it.isNotBlank() } ?: return null
        val recipientAccountId = obj.optString("recipientAccountId").takeIf { it.isNotBlank() } ?: return null
        val text = obj.optString("message").trim().takeIf { it.isNotBlank() } ?: return null
        return DirectMessage(
            id = id,
            senderAccountId = senderAccountId,
            senderDisplayName = obj.optString("senderDisplayName", "Người chơi"),
            recipientAccountId = recipientAccountId,
            recipientDisplayName = obj.optString("recipientDisplayName", "Người chơi"),
            message = text,
            timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
            sequence = obj.optLong("sequence", 0L),
            senderPhotoUrl = obj.optNullableString("senderPhotoUrl"),
            recipientPhotoUrl = obj.optNullableString("recipientPhotoUrl")
        )
    }

    /**
     * A null array does nothing. Each valid row is merged on its own, so every row re-sorts and
     * re-caps the list.
     */
    internal fun mergeDirectMessages(rows: JSONArray?, advanceCursor: Boolean = true) {
        if (rows == null) return
        for (index in 0 until rows.length()) {
            val message = rows.optJSONObject(index)?.let(::toDirectMessage) ?: continue
            mergeDirectMessage(message, advanceCursor)
        }
    }

    // Keeps only messages that involve the signed-in private chat account.
    private fun mergeDirectMessage(message: DirectMessage, advanceCursor: Boolean = true) {
        // Messages that are filtered out return before the cursor step, so they never move the
        // cursor.
        val selectedAccountId = activePrivateChatAccountId ?: return
        if (message.senderAccountId != selectedAccountId && message.recipientAccountId != selectedAccountId) return
        // distinctBy keeps the stored copy of a repeated id. Sorting by timestamp then sequence means
        // the 500 kept are the latest. Example: 501 messages leave out the earliest one. update is
        // atomic, as pushes and sync replies merge on different threads.
        _directMessages.update { messages ->
            (messages + message)
                .distinctBy { it.id }
                .sortedWith(compareBy<DirectMessage> { it.timestamp }.thenBy { it.sequence })
                .takeLast(500)
        }
        // The cursor takes the highest merged sequence. Example: cursor 40 and a message with
        // sequence 37 leave 40; sequence 52 moves it to 52.
        if (advanceCursor) {
            directMessagesCursor = maxOf(directMessagesCursor, message.sequence)
        }
    }

    /**
     * Unlike the flow, this page list is neither filtered by account nor capped.
     */
    private fun directMessageList(rows: JSONArray?): List<DirectMessage> =
        buildList {
            for (index in 0 until rows.orEmpty().length()) {
                toDirectMessage(rows.orEmpty().optJSONObject(index) ?: continue)?.let(::add)
            }
        }

    /**
     * Treats absent, blank and the literal text null alike, returning null for each.
     */
    private fun JSONObject.optNullableString(key: String): String? =
        optString(key).takeIf { it.isNotBlank() && it != "null" }

    /**
     * TIMEOUT_SECONDS bounds both the connect wait and each acknowledgement wait, except
     * room:leave.
     */
    companion object {
        private val SERVER_URL = serverAddress("https://game-api.renbebex.example")
        private const val TAG = "RenbeBexRoom"
        private const val TIMEOUT_SECONDS = 8L
    }
}
