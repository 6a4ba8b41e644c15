/*
 * An in-memory GameRepository seeded with three public demo rooms (waiting, playing, finished) and
 * spectator snapshots for the playing and finished ones. All room state lives in one map keyed by
 * room id. Each mutating method builds a copy of the room and writes it back, so a GameRoom a
 * caller already holds does not see later changes. A room goes from WAITING through createRoom,
 * joinRoom and setPlayerReady, into PLAYING through startMatch or startMatchAutomatically, and to
 * FINISHED through finishMatch, while leaveRoom can move it to CANCELLED. Failed checks throw
 * IllegalArgumentException (require) or IllegalStateException (error, check).
 */
package com.renbebex.data

import java.util.UUID

class DevelopmentGameRepository : GameRepository {
    /**
     * Twenty questions with distinct prompts. startReadyRoom needs at least 20 distinct prompts,
     * so removing one or making two prompts match makes every match start fail.
     */
    private val questions: List<QuizQuestion> = listOf(
        QuizQuestion("Hành tinh nào gần Mặt Trời nhất?", listOf("Sao Kim", "Sao Thủy", "Trái Đất", "Sao Hỏa"), 1),
        QuizQuestion("Thủ đô của Nhật Bản là thành phố nào?", listOf("Kyoto", "Osaka", "Tokyo", "Nagoya"), 2),
        QuizQuestion("Một năm nhuận có bao nhiêu ngày?", listOf("364", "365", "366", "367"), 2),
        QuizQuestion("Đại dương lớn nhất Trái Đất là gì?", listOf("Đại Tây Dương", "Ấn Độ Dương", "Bắc Băng Dương", "Thái Bình Dương"), 3),
        QuizQuestion("5 × 8 bằng bao nhiêu?", listOf("35", "40", "45", "48"), 1),
        QuizQuestion("Loài vật nào là động vật có vú?", listOf("Cá heo", "Cá mập", "Bạch tuộc", "Cá ngừ"), 0),
        QuizQuestion("Nước đóng băng ở nhiệt độ bao nhiêu °C?", listOf("0", "10", "32", "100"), 0),
        QuizQuestion("Tác giả Truyện Kiều là ai?", listOf("Nguyễn Du", "Nguyễn Trãi", "Hồ Xuân Hương", "Nam Cao"), 0),
        QuizQuestion("Hình nào có ba cạnh?", listOf("Hình vuông", "Hình tròn", "Hình tam giác", "Hình chữ nhật"), 2),
        QuizQuestion("Cây hấp thụ khí nào trong quang hợp?", listOf("Ôxy", "Nitơ", "Carbon dioxide", "Hydro"), 2),
        QuizQuestion("Châu lục nào có diện tích lớn nhất?", listOf("Châu Phi", "Châu Á", "Châu Âu", "Châu Mỹ"), 1),
        QuizQuestion("Một giờ có bao nhiêu giây?", listOf("600", "1.800", "3.600", "6.000"), 2),
        QuizQuestion("Kim loại nào ở thể lỏng trong điều kiện thường?", listOf("Sắt", "Nhôm", "Đồng", "Thủy ngân"), 3),
        QuizQuestion("Đỉnh núi cao nhất thế giới là gì?", listOf("K2", "Everest", "Kilimanjaro", "Fansipan"), 1),
        QuizQuestion("Màu nào tạo ra khi trộn xanh dương và vàng?", listOf("Tím", "Cam", "Xanh lá", "Hồng"), 2),
        QuizQuestion("Cơ quan nào bơm máu đi khắp cơ thể?", listOf("Phổi", "Gan", "Tim", "Thận"), 2),
        QuizQuestion("Số nguyên tố hóa học của nước là gì?", listOf("H₂O", "CO₂", "NaCl", "O₂"), 0),
        QuizQuestion("Một thập kỷ có bao nhiêu năm?", listOf("5", "10", "12", "100"), 1),
        QuizQuestion("Thiết bị nào dùng để đo nhiệt độ?", listOf("Áp kế", "Nhiệt kế", "La bàn", "Tốc kế"), 1),
        QuizQuestion("Mặt Trời mọc ở hướng nào?", listOf("Bắc", "Nam", "Đông", "Tây"), 2)
    )

    /**
     * The insertion order of linkedMapOf decides which room roomByCode finds first and how
     * publicRooms orders rooms with equal player counts.
     */
    private val rooms = linkedMapOf<String, GameRoom>()

    /**
     * Only the seeded live and finished rooms get an entry, so spectatorSnapshot returns null for
     * rooms created at runtime.
     */
    private val spectatorSnapshots = linkedMapOf<String, SpectatorMatchSnapshot>()

    init {
        val names = listOf("An", "Bảo", "Chi", "Dũng", "Hà", "Huy", "Linh", "Minh", "Nam", "Phúc", "Quỳnh", "Vy")
        // Twelve players with ids demo-player-0 to demo-player-11, all ready, with An as host. The
        // "demo-" prefix means leaveRoom never chooses one of them as the next host.
        val roster = names.mapIndexed { index, name ->
            RoomPlayer(
                accountId = "demo-player-$index",
                displayName = name,
                isHost = index == 0,
                isReady = true,
            )
        }
        // Takes the first four roster players, so An is still its host.
        val waiting = GameRoom(
            id = "demo-waiting-room",
            name = "Phòng luyện tập · sắp đủ người",
            code = "CC2003",
            visibility = RoomVisibility.PUBLIC,
            stakePerPlayer = 0,
            players = roster.take(4),
            status = RoomStatus.WAITING,
        )
        val live = GameRoom(
            id = "demo-live-room",
            name = "Đấu trường · đang diễn ra",
            code = "CC2001",
            visibility = RoomVisibility.PUBLIC,
            stakePerPlayer = 1_000,
            players = roster,
            status = RoomStatus.PLAYING,
        )
        val completed = GameRoom(
            id = "demo-finished-room",
            name = "Đấu trường · đã kết thúc",
            code = "CC2002",
            visibility = RoomVisibility.PUBLIC,
            stakePerPlayer = 0,
            players = roster,
            status = RoomStatus.FINISHED,
        )
        listOf(waiting, live, completed).forEach { rooms[it.id] = it }

        // Score falls by 100 per roster position: An gets 1200 and rank 1, and Vy gets 100 and
        // rank 12.
        val standings = roster.mapIndexed { index, player ->
            PlayerStanding(player.accountId, player.displayName, score = (12 - index) * 100, rank = index + 1)
        }
        val question = SpectatorQuestion(
            7,
            "Đại dương lớn nhất Trái Đất là gì?",
            listOf("Đại Tây Dương", "Ấn Độ Dương", "Bắc Băng Dương", "Thái Bình Dương"),
            18,
        )
        // The fastest player cycles through the roster by (number - 1) % 12, and the time is 1.24
        // + number / 100. For example, question 3 gives Chi at 1.27 seconds. Every summary reveals
        // option 3.
        val completedQuestions = (1..6).map { number ->
            CompletedQuestionSummary(
                number = number,
                fastestPlayer = roster[(number - 1) % roster.size].displayName,
                responseTimeSeconds = number / 100.0 + 1.24,
                revealedCorrectOption = 3,
            )
        }
        spectatorSnapshots[live.id] = SpectatorMatchSnapshot(
            roomId = live.id,
            status = RoomStatus.PLAYING,
            currentQuestion = question,
            standings = standings,
            completedQuestions = completedQuestions,
        )
        // Same pattern over 20 questions. Question 13 wraps back to An at 1.37 seconds.
        val completedSummaries = (1..20).map { number ->
            CompletedQuestionSummary(
                number = number,
                fastestPlayer = roster[(number - 1) % roster.size].displayName,
                responseTimeSeconds = 1.24 + number / 100.0,
                revealedCorrectOption = 3,
            )
        }
        // No currentQuestion is given here, so the snapshot keeps that parameter's default.
        spectatorSnapshots[completed.id] = SpectatorMatchSnapshot(
            roomId = completed.id,
            status = RoomStatus.FINISHED,
            standings = standings,
            completedQuestions = completedSummaries,
        )
    }

    /**
     * Drops private rooms and CANCELLED rooms. The descending sort is stable, so rooms with equal
     * player counts keep their insertion order: the seeded live room comes before the seeded
     * finished room.
     */
    override fun publicRooms(): List<GameRoom> = rooms.values
        .filter { room ->
            room.visibility == RoomVisibility.PUBLIC &&
                room.status in setOf(RoomStatus.WAITING, RoomStatus.PLAYING, RoomStatus.FINISHED)
        }
        .sortedByDescending { it.players.size }

    /**
     * Trims the input and ignores case, so " cc2001 " finds the live room. Every room is searched,
     * including finished and cancelled ones, and the first match in insertion order wins.
     */
    override fun roomByCode(code: String): GameRoom? = rooms.values.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) }

    /**
     * Returns null when the room is gone or has no snapshot. Otherwise the stored snapshot's
     * status is replaced with the room's current status, so after finishMatch the live room's
     * snapshot reports FINISHED but keeps its question.
     */
    override fun spectatorSnapshot(roomId: String): SpectatorMatchSnapshot? {
        val room = rooms[roomId] ?: return null
        return spectatorSnapshots[roomId]?.copy(status = room.status)
    }

    override fun createRoom(
        visibility: RoomVisibility,
        stakePerPlayer: Long,
        player: RoomPlayer,
        maximumPlayers: Int,
    ): GameRoom {
        require(stakePerPlayer >= 0) { "Mức cược không hợp lệ." }
        // Only 2, 3 or 12 seats are allowed. The minimum equals the capacity for 2 and 3, and is 5
        // for 12.
        require(maximumPlayers in setOf(2, 3, 12)) { "Số người chơi không hợp lệ." }
        val code = uniqueCode()
        val room = GameRoom(
            id = UUID.randomUUID().toString(),
            name = "Phòng $code",
            code = code,
            visibility = visibility,
            stakePerPlayer = stakePerPlayer,
            players = listOf(player.copy(isHost = true, isReady = true)),
            minimumPlayers = if (maximumPlayers in setOf(2, 3)) maximumPlayers else 5,
            maximumPlayers = maximumPlayers,
        )
        rooms[room.id] = room
        return room
    }

    /**
     * Checks run in order: the room must exist, must be WAITING, then a rejoin returns the room
     * unchanged, and only after that is capacity checked. This lets an existing member of a full
     * waiting room "rejoin" without error.
     */
    override fun joinRoom(code: String, player: RoomPlayer): GameRoom {
        val room = roomByCode(code) ?: error("Không tìm thấy phòng có mã này.")
        require(room.status == RoomStatus.WAITING) { "Phòng hiện không nhận thêm người chơi." }
        if (room.players.any { it.accountId == player.accountId }) return room
        require(room.players.size < room.maximumPlayers) { "Phòng đã đủ người." }
        // Newcomers always join as non-host and not ready. Their seatIndex is whatever the caller
        // passed.
        return room.copy(players = room.players + player.copy(isHost = false, isReady = false)).also { rooms[it.id] = it }
    }

    override fun setPlayerReady(roomId: String, accountId: String, isReady: Boolean): GameRoom {
        val room = rooms[roomId] ?: error("Không tìm thấy phòng.")
        require(room.status == RoomStatus.WAITING) { "Phòng không còn nhận trạng thái sẵn sàng." }
        require(room.players.any { it.accountId == accountId }) { "Người chơi không còn trong phòng." }
        return room.copy(
            players = room.players.map {
                if (it.accountId == accountId) {
                    // The host's ready flag is forced to true, whatever value was requested.
                    if (it.isHost) it.copy(isReady = true) else it.copy(isReady = isReady)
                } else {
                    it
                }
            },
        ).also { rooms[it.id] = it }
    }

    /**
     * Shrinking is refused when more players are present than the new capacity. The minimum
     * follows the same rule as createRoom: 12 gives 5, otherwise it equals the capacity.
     */
    override fun updateRoomCapacity(roomId: String, accountId: String, maximumPlayers: Int): GameRoom {
        val room = rooms[roomId] ?: error("Không tìm thấy phòng.")
        require(maximumPlayers in setOf(2, 3, 12)) { "Sức chứa phòng không hợp lệ." }
        require(room.status == RoomStatus.WAITING) { "Chỉ có thể đổi sức chứa khi phòng đang chờ." }
        require(room.players.any { it.accountId == accountId && it.isHost }) {
            "Chỉ chủ phòng mới được đổi sức chứa."
        }
        require(room.players.size <= maximumPlayers) {
            "Sức chứa mới không được ít hơn số người đang trong phòng."
        }
        return room.copy(
            minimumPlayers = if (maximumPlayers == 12) 5 else maximumPlayers,
            maximumPlayers = maximumPlayers,
            // Seats are renumbered in list order with the host first, so the host keeps seat 0.
            players = room.players.sortedByDescending { it.isHost }
                .mapIndexed { seatIndex, player -> player.copy(seatIndex = seatIndex) },
        ).also { rooms[it.id] = it }
    }

    /**
     * An unknown room is ignored. An unknown account removes nobody, but the host and seat steps
     * below still run on the full list.
     */
    override fun leaveRoom(roomId: String, accountId: String, walletAuthorization: CoinWalletAuthorization?) {
        val room = rooms[roomId] ?: return
        val leavingWasHost = room.players.any { it.accountId == accountId && it.isHost }
        val remainingPlayers = room.players.filterNot { it.accountId == accountId }
        // The last player leaving cancels the room and empties it.
        if (remainingPlayers.isEmpty()) {
            rooms[roomId] = room.copy(players = emptyList(), status = RoomStatus.CANCELLED)
            return
        }

        // When the host leaves, the room passes to the first non-development account.
        val nextHost = when {
            // If a non-host leaves, the current host stays host. If the host leaves and only demo-
            // accounts remain, nextHost is null and the room is cancelled with its remaining
            // players.
            leavingWasHost -> remainingPlayers.firstOrNull { !it.accountId.startsWith("demo-") }
            else -> remainingPlayers.firstOrNull { it.isHost }
        }
        if (nextHost == null) {
            rooms[roomId] = room.copy(players = remainingPlayers, status = RoomStatus.CANCELLED)
            return
        }

        // The new host takes seat 0. Any other player on seat 0 moves to the new host's old seat
        // if that seat was above 0.
        val promotedSeat = nextHost.seatIndex
        val previousSeatZero = remainingPlayers.firstOrNull {
            it.accountId != nextHost.accountId && it.seatIndex == 0
        }
        // Otherwise seats 1 up to capacity - 1 are scanned for the first one held by nobody except
        // the new host and the seat-0 player. For example, with seats 1 and 2 taken, that player
        // moves to seat 3.
        val seatForPreviousHost = if (promotedSeat != null && promotedSeat > 0) promotedSeat
        else (1 until room.maximumPlayers).firstOrNull { seat ->
            remainingPlayers.none { player ->
                player.accountId != nextHost.accountId &&
                    player.accountId != previousSeatZero?.accountId &&
                    player.seatIndex == seat
            }
        }
        // Each player other than the new host loses the host flag, and the new host is also marked
        // ready.
        val promotedPlayers = remainingPlayers.map { player ->
            when (player.accountId) {
                nextHost.accountId -> player.copy(isHost = true, isReady = true, seatIndex = 0)
                previousSeatZero?.accountId ->
                    if (seatForPreviousHost != null) player.copy(seatIndex = seatForPreviousHost)
                    else player.copy(isHost = false)
                else -> player.copy(isHost = false)
            }
        }
        rooms[roomId] = room.copy(players = promotedPlayers)
    }

    /**
     * The "demo-" id prefix keeps this player out of leaveRoom's host choice. The name uses the
     * count before adding, so a room with 3 players gets "Người chơi demo 3".
     */
    override fun addDevelopmentPlayer(roomId: String): GameRoom {
        val room = rooms[roomId] ?: error("Không tìm thấy phòng.")
        require(room.status == RoomStatus.WAITING) { "Phòng không còn ở trạng thái chờ." }
        require(room.players.size < room.maximumPlayers) { "Phòng đã đủ người." }
        val player = RoomPlayer(
            accountId = "demo-${UUID.randomUUID()}",
            displayName = "Người chơi demo ${room.players.size}",
            isReady = true,
        )
        return room.copy(players = room.players + player).also { rooms[it.id] = it }
    }

    /**
     * Only the host may start, and the room's canStart must hold.
     */
    override fun startMatch(roomId: String, accountId: String): List<QuizQuestion> {
        val room = rooms[roomId] ?: error("Không tìm thấy phòng.")
        require(room.players.any { it.accountId == accountId && it.isHost }) { "Chỉ chủ phòng mới được bắt đầu." }
        require(room.canStart) { "Cần đủ ${room.minimumPlayers} người chơi hợp lệ để bắt đầu." }
        return startReadyRoom(room)
    }

    /**
     * Same as startMatch but without the host check.
     */
    override fun startMatchAutomatically(roomId: String): List<QuizQuestion> {
        val room = rooms[roomId] ?: error("Không tìm thấy phòng.")
        require(room.canStart) { "Tất cả người chơi cần sẵn sàng trước khi trận bắt đầu." }
        return startReadyRoom(room)
    }

    private fun startReadyRoom(room: GameRoom): List<QuizQuestion> {
        rooms[room.id] = room.copy(status = RoomStatus.PLAYING)
        // Prompts are compared after trimming, collapsing runs of whitespace and lowercasing, so
        // "Một  giờ" and "một giờ" count as one. With exactly 20 distinct prompts, every match
        // gets the whole bank in a new random order.
        val distinctQuestions = questions
            .distinctBy {
                it.prompt.trim().replace(Regex("\\s+"), " ").lowercase()
            }
        check(distinctQuestions.size >= 20) {
            "Kho câu hỏi cần ít nhất 20 câu khác nhau để bắt đầu ván."
        }
        return distinctQuestions.shuffled().take(20)
    }

    /**
     * An unknown room is ignored. The room's current status is not checked before it is set to
     * FINISHED.
     */
    override fun finishMatch(roomId: String) {
        val room = rooms[roomId] ?: return
        rooms[roomId] = room.copy(status = RoomStatus.FINISHED)
    }

    /**
     * Draws six-digit codes from 100000 to 999999 until no room in any status uses the code. The
     * seeded codes start with letters, so they can never clash.
     */
    private fun uniqueCode(): String {
        var code: String
        do {
            code = (100_000..999_999).random().toString()
        } while (roomByCode(code) != null)
        return code
    }
}
