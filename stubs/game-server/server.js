'use strict';
/*
 * RenbeBex game-server STAND-IN.
 *
 * A plain, in-memory stand-in for the game's servers, used by the tests and the start command.
 * It is not the real service: one Node.js process serves, on one port of 127.0.0.1,
 *   - Socket.IO (what SocketGameRepository, ServerMatchHistoryRepository and
 *     ServerRoomReturnRepository talk to): rooms, matches, presence, invites, room chat,
 *     direct messages, match history and the leaderboard;
 *   - HTTP: GET /api/music (ServerMusicRepository), POST /auth-session and GET /wallet/balance
 *     (ServerCoinWalletRepository).
 * Nothing is persisted; restarting the process forgets everything.
 *
 * Environment:
 *   PORT               port to listen on (0 or unset = any free port)
 *   QUESTION_SECONDS   length of a question's timer (default 15)
 *   PREPARING_STEP_MS  length of each PREPARING_5..PREPARING_1 countdown step (default 1000)
 *   RESULT_REVEAL_MS   pause after match:question:result before the next question
 *                      (default 2 * PREPARING_STEP_MS)
 *   INVITE_SECONDS     how long an unanswered room invite holds its seat (default 60)
 * When ready it prints exactly one line on stdout: "LISTENING <port>".
 *
 * Identity: the Firebase stand-in issues unsigned JWTs,
 *   base64url({"alg":"none","typ":"JWT"}) + "." + base64url(payload) + "."
 * with payload fields user_id / sub (the Firebase uid), name, email, picture. The payload is
 * decoded without any signature check. A token in a payload (firebaseIdToken) or in the HTTP
 * "Authorization: Bearer" header always wins over an accountId sent beside it. Events that carry
 * no token use the account this socket registered with (presence:register,
 * direct:account:register or an earlier token); the few that only carry an accountId (room:create
 * before presence, room:return, history:get, history:sync) use that accountId.
 */

const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

function envNumber(name, fallback) {
  const raw = process.env[name];
  if (raw === undefined || raw.trim() === '') return fallback;
  const value = Number(raw);
  return Number.isFinite(value) && value >= 0 ? value : fallback;
}

const PORT = envNumber('PORT', 0);
const QUESTION_MS = envNumber('QUESTION_SECONDS', 15) * 1000;
const PREPARING_STEP_MS = envNumber('PREPARING_STEP_MS', 1000);
const RESULT_REVEAL_MS = envNumber('RESULT_REVEAL_MS', 2 * PREPARING_STEP_MS);
const INVITE_MS = envNumber('INVITE_SECONDS', 60) * 1000;

const QUESTION_COUNT = 20;
const STARTING_BALANCE = 1000;
const SYSTEM_FEE_PERCENT = 15;
const ALLOWED_STAKES = [0, 100, 200, 500, 1000, 2000, 5000];
const ALLOWED_CAPACITIES = [2, 3, 12];
const PAGE_LIMIT = 200;

// ---------------------------------------------------------------------------------------------
// Question bank (simple Vietnamese general-knowledge questions, 4 options each).
// ---------------------------------------------------------------------------------------------
const QUESTIONS = [
  ['Hành tinh nào gần Mặt Trời nhất?', ['Sao Kim', 'Sao Thủy', 'Trái Đất', 'Sao Hỏa'], 1],
  ['Thủ đô của Nhật Bản là thành phố nào?', ['Kyoto', 'Osaka', 'Tokyo', 'Nagoya'], 2],
  ['Một năm nhuận có bao nhiêu ngày?', ['364', '365', '366', '367'], 2],
  ['Đại dương lớn nhất Trái Đất là gì?', ['Đại Tây Dương', 'Ấn Độ Dương', 'Bắc Băng Dương', 'Thái Bình Dương'], 3],
  ['5 × 8 bằng bao nhiêu?', ['35', '40', '45', '48'], 1],
  ['Loài vật nào là động vật có vú?', ['Cá heo', 'Cá mập', 'Bạch tuộc', 'Cá ngừ'], 0],
  ['Nước đóng băng ở nhiệt độ bao nhiêu °C?', ['0', '10', '32', '100'], 0],
  ['Tác giả Truyện Kiều là ai?', ['Nguyễn Du', 'Nguyễn Trãi', 'Hồ Xuân Hương', 'Nam Cao'], 0],
  ['Hình nào có ba cạnh?', ['Hình vuông', 'Hình tròn', 'Hình tam giác', 'Hình chữ nhật'], 2],
  ['Cây hấp thụ khí nào trong quang hợp?', ['Ôxy', 'Nitơ', 'Carbon dioxide', 'Hydro'], 2],
  ['Châu lục nào có diện tích lớn nhất?', ['Châu Phi', 'Châu Á', 'Châu Âu', 'Châu Mỹ'], 1],
  ['Một giờ có bao nhiêu giây?', ['600', '1.800', '3.600', '6.000'], 2],
  ['Kim loại nào ở thể lỏng trong điều kiện thường?', ['Sắt', 'Nhôm', 'Đồng', 'Thủy ngân'], 3],
  ['Đỉnh núi cao nhất thế giới là gì?', ['K2', 'Everest', 'Kilimanjaro', 'Fansipan'], 1],
  ['Màu nào tạo ra khi trộn xanh dương và vàng?', ['Tím', 'Cam', 'Xanh lá', 'Hồng'], 2],
  ['Cơ quan nào bơm máu đi khắp cơ thể?', ['Phổi', 'Gan', 'Tim', 'Thận'], 2],
  ['Công thức hóa học của nước là gì?', ['H₂O', 'CO₂', 'NaCl', 'O₂'], 0],
  ['Một thập kỷ có bao nhiêu năm?', ['5', '10', '12', '100'], 1],
  ['Thiết bị nào dùng để đo nhiệt độ?', ['Áp kế', 'Nhiệt kế', 'La bàn', 'Tốc kế'], 1],
  ['Mặt Trời mọc ở hướng nào?', ['Bắc', 'Nam', 'Đông', 'Tây'], 2],
  ['Sông nào chảy qua Hà Nội?', ['Sông Hồng', 'Sông Hương', 'Sông Hàn', 'Sông Đà'], 0],
  ['Một tuần có bao nhiêu ngày?', ['5', '6', '7', '8'], 2],
  ['12 chia 4 bằng bao nhiêu?', ['2', '3', '4', '6'], 1],
  ['Con vật nào được gọi là "chúa sơn lâm"?', ['Voi', 'Gấu', 'Hổ', 'Sói'], 2],
  ['Thành phố nào được gọi là "thành phố ngàn hoa"?', ['Đà Lạt', 'Huế', 'Hải Phòng', 'Cần Thơ'], 0]
].map(([prompt, options, correctIndex]) => ({ prompt, options, correctIndex }));

// ---------------------------------------------------------------------------------------------
// Music catalog for GET /api/music (hosts are fake; nothing fetches them).
// ---------------------------------------------------------------------------------------------
const MUSIC = [
  { id: 'track-morning', title: 'Buổi sáng rộn ràng', artist: 'RenbeBex Studio', audioUrl: 'https://music.renbebex.test/morning.mp3', sortOrder: 1 },
  { id: 'track-focus', title: 'Tập trung', artist: 'RenbeBex Studio', audioUrl: 'https://music.renbebex.test/focus.mp3', sortOrder: 2 },
  { id: 'track-victory', title: 'Khúc khải hoàn', artist: 'Nhóm Hải Âu', audioUrl: 'https://music.renbebex.test/victory.mp3', sortOrder: 3 },
  // Plain http: the client drops this one.
  { id: 'track-legacy-http', title: 'Bản cũ (http)', artist: 'RenbeBex Studio', audioUrl: 'http://music.renbebex.test/legacy.mp3', sortOrder: 0 }
];

// ---------------------------------------------------------------------------------------------
// Small helpers
// ---------------------------------------------------------------------------------------------
class Fail extends Error {}
const fail = (message) => new Fail(message);
const str = (value) => (typeof value === 'string' ? value.trim() : '');
const newId = () => crypto.randomUUID();
const fold = (text) => String(text || '').normalize('NFD').replace(/[\u0300-\u036f]/g, '')
  .replace(/đ/g, 'd').replace(/Đ/g, 'D').toLowerCase();
const isPreparing = (status) => status.startsWith('PREPARING');
const isActiveStatus = (status) => isPreparing(status) || status === 'PLAYING';

function timeLabel(epochMillis) {
  const d = new Date(epochMillis);
  const two = (n) => String(n).padStart(2, '0');
  return `${two(d.getHours())}:${two(d.getMinutes())} ${two(d.getDate())}/${two(d.getMonth() + 1)}/${d.getFullYear()}`;
}

function decodeToken(token) {
  if (typeof token !== 'string') return null;
  const parts = token.trim().split('.');
  if (parts.length < 2) return null;
  try {
    const payload = JSON.parse(Buffer.from(parts[1], 'base64url').toString('utf8'));
    const uid = str(payload.user_id) || str(payload.sub);
    if (!uid) return null;
    return { uid, name: str(payload.name), email: str(payload.email), picture: str(payload.picture) };
  } catch {
    return null;
  }
}

// ---------------------------------------------------------------------------------------------
// Accounts (wallet, presence, direct-message mailbox, match history)
// ---------------------------------------------------------------------------------------------
const accounts = new Map(); // accountId -> account

// Token claims (trusted) overwrite the profile; other callers' displayName/photoUrl only fill
// fields an account does not have yet.
function ensureAccount(accountId, profile = {}, trusted = false) {
  let account = accounts.get(accountId);
  const fresh = !account;
  if (!account) {
    account = {
      accountId,
      displayName: 'Người chơi',
      email: '',
      photoUrl: null,
      balance: STARTING_BALANCE,
      allowStrangerMessages: true,
      presenceSockets: new Set(),
      mailbox: [], // [{ seq, messageId }] in increasing seq; sequence numbers are per account
      lastSeq: 0,
      clientMessageIds: new Map(), // clientMessageId -> messageId (resends are idempotent)
      history: new Map(), // matchId -> history entry
      roomId: null
    };
    accounts.set(accountId, account);
  }
  const name = str(profile.name) || str(profile.displayName) || str(profile.email);
  if (name && name !== 'null' && (trusted || fresh)) account.displayName = name;
  if (str(profile.email) && (trusted || !account.email)) account.email = str(profile.email);
  const photo = str(profile.picture) || str(profile.photoUrl);
  if (photo && photo !== 'null' && (trusted || !account.photoUrl)) account.photoUrl = photo;
  return account;
}

function accountFromToken(token, payload = {}) {
  const claims = decodeToken(token);
  if (!claims) throw fail('Phiên đăng nhập Firebase không hợp lệ. Hãy đăng nhập lại.');
  // Token claims win; the client's displayName/photoUrl only fill what the token lacks.
  return ensureAccount(claims.uid, {
    name: claims.name || str(payload.displayName),
    email: claims.email,
    picture: claims.picture || str(payload.photoUrl)
  }, true);
}

const publicProfile = (account) => ({
  accountId: account.accountId,
  displayName: account.displayName,
  photoUrl: account.photoUrl || null
});

// ---------------------------------------------------------------------------------------------
// HTTP: music catalog and coin wallet
// ---------------------------------------------------------------------------------------------
const walletSessions = new Map(); // sessionToken -> accountId

function sendJson(res, status, body) {
  const text = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}

function bearerAccount(req) {
  const match = /^Bearer\s+(.+)$/i.exec(req.headers.authorization || '');
  const claims = match && decodeToken(match[1]);
  return claims ? ensureAccount(claims.uid, claims, Boolean(claims.name)) : null;
}

function handleHttp(req, res) {
  const path = new URL(req.url, 'http://localhost').pathname;
  req.resume();
  if (path === '/api/music' && req.method === 'GET') return sendJson(res, 200, MUSIC);
  if (path === '/auth-session' && req.method === 'POST') {
    const account = bearerAccount(req);
    if (!account) return sendJson(res, 401, { success: false, error: 'Firebase ID token không hợp lệ.' });
    const sessionToken = crypto.randomBytes(24).toString('hex');
    walletSessions.set(sessionToken, account.accountId);
    return sendJson(res, 200, { success: true, sessionToken, userId: account.accountId });
  }
  if (path === '/wallet/balance' && req.method === 'GET') {
    const account = bearerAccount(req);
    if (!account) return sendJson(res, 401, { success: false, error: 'Firebase ID token không hợp lệ.' });
    const session = str(req.headers['x-login-session']);
    if (!session || walletSessions.get(session) !== account.accountId) {
      return sendJson(res, 401, { success: false, error: 'Phiên ví không hợp lệ hoặc đã hết hạn.' });
    }
    return sendJson(res, 200, { success: true, userId: account.accountId, balance: account.balance });
  }
  return sendJson(res, 404, { success: false, error: 'Không tìm thấy.' });
}

const httpServer = http.createServer(handleHttp);
const io = new Server(httpServer, { serveClient: false, cors: { origin: true } });

const accountChannel = (accountId) => `acct:${accountId}`;
const directChannel = (accountId) => `dm:${accountId}`;

function emitToAccounts(accountIds, event, payload) {
  const channels = [...new Set(accountIds)].map(accountChannel);
  if (channels.length) io.to(channels).emit(event, payload);
}

// ---------------------------------------------------------------------------------------------
// Rooms
// ---------------------------------------------------------------------------------------------
const rooms = new Map(); // roomId -> room
const invites = new Map(); // inviteId -> invite

function newRoomCode() {
  let code;
  do code = String(100000 + crypto.randomInt(900000));
  while ([...rooms.values()].some((room) => room.code === code));
  return code;
}

const roomByCode = (code) => [...rooms.values()].find((room) => room.code === str(code));
const roomInvites = (room) => [...invites.values()].filter((invite) => invite.roomId === room.id);
const minimumFor = (maximumPlayers) => (maximumPlayers === 12 ? 5 : maximumPlayers);

function canStart(room) {
  return room.status === 'WAITING' &&
    room.players.length >= room.minimumPlayers && room.players.length <= room.maximumPlayers &&
    roomInvites(room).length === 0 &&
    room.players.every((player) => player.isReady || player.accountId === room.hostId);
}

function roomJson(room) {
  return {
    id: room.id,
    name: room.name,
    code: room.code,
    visibility: room.visibility,
    stakePerPlayer: room.stakePerPlayer,
    players: [...room.players].sort((a, b) => a.seatIndex - b.seatIndex).map((player) => {
      const account = accounts.get(player.accountId);
      return {
        accountId: player.accountId,
        displayName: account.displayName,
        photoUrl: account.photoUrl || null,
        isHost: player.accountId === room.hostId,
        isReady: player.accountId === room.hostId || player.isReady,
        seatIndex: player.seatIndex
      };
    }),
    status: room.status,
    minimumPlayers: room.minimumPlayers,
    maximumPlayers: room.maximumPlayers,
    canStart: canStart(room),
    reservedSeats: roomInvites(room).map((invite) => invite.seatIndex).sort((a, b) => a - b),
    createdAt: room.createdAt
  };
}

// room + match (when one is running or just finished), as room:updated / acks send it.
function roomEnvelope(room) {
  const envelope = { room: roomJson(room) };
  if (room.match && room.status !== 'WAITING') envelope.match = matchJson(room.match);
  return envelope;
}

function visibleRooms(accountId) {
  const own = accountId && accounts.get(accountId)?.roomId;
  return [...rooms.values()]
    .filter((room) => (room.visibility === 'PUBLIC' && room.status !== 'CANCELLED') || room.id === own)
    .sort((a, b) => b.players.length - a.players.length)
    .map(roomJson);
}

let roomsChangedQueued = false;
function roomsChanged() {
  if (roomsChangedQueued) return;
  roomsChangedQueued = true;
  setImmediate(() => {
    roomsChangedQueued = false;
    for (const socket of io.sockets.sockets.values()) {
      socket.emit('rooms:changed', { rooms: visibleRooms(socket.data.accountId) });
    }
  });
}

function pushRoom(room) {
  emitToAccounts(room.players.map((player) => player.accountId), 'room:updated', roomEnvelope(room));
  roomsChanged();
}

function freeSeat(room, wanted, accountId) {
  const taken = new Set(room.players.map((player) => player.seatIndex));
  for (const invite of roomInvites(room)) if (invite.targetId !== accountId) taken.add(invite.seatIndex);
  if (Number.isInteger(wanted) && wanted >= 0 && wanted < room.maximumPlayers && !taken.has(wanted)) return wanted;
  for (let seat = 0; seat < room.maximumPlayers; seat++) if (!taken.has(seat)) return seat;
  return -1;
}

function addPlayer(room, account, wantedSeat) {
  if (room.status !== 'WAITING') throw fail('Phòng hiện không nhận thêm người chơi.');
  const ownInvite = roomInvites(room).find((invite) => invite.targetId === account.accountId);
  const seat = freeSeat(room, ownInvite ? ownInvite.seatIndex : wantedSeat, account.accountId);
  if (seat < 0 || room.players.length >= room.maximumPlayers) throw fail('Phòng đã đủ người.');
  if (account.balance < room.stakePerPlayer) {
    throw fail(`Số dư ${account.balance} Coin không đủ để vào phòng cược ${room.stakePerPlayer} Coin.`);
  }
  leaveCurrentRoom(account, room.id);
  if (ownInvite) dropInvite(ownInvite);
  room.players.push({ accountId: account.accountId, isReady: false, seatIndex: seat });
  account.roomId = room.id;
}

// Called before an account enters another room: leaves a waiting/finished room, refuses during a match.
function leaveCurrentRoom(account, exceptRoomId) {
  const current = account.roomId && rooms.get(account.roomId);
  if (!current || current.id === exceptRoomId) return;
  if (current.players.every((player) => player.accountId !== account.accountId)) {
    account.roomId = null;
    return;
  }
  if (isActiveStatus(current.status)) throw fail('Bạn đang ở trong một trận đấu khác.');
  removePlayer(current, account.accountId);
}

function removePlayer(room, accountId) {
  const account = accounts.get(accountId);
  if (account && account.roomId === room.id) account.roomId = null;
  room.players = room.players.filter((player) => player.accountId !== accountId);
  for (const invite of roomInvites(room)) if (invite.inviterId === accountId) dropInvite(invite);
  if (room.players.length === 0) {
    for (const invite of roomInvites(room)) dropInvite(invite);
    if (room.match) clearTimeout(room.match.timer);
    rooms.delete(room.id);
    roomsChanged();
    return;
  }
  if (room.hostId === accountId) {
    // The player in the lowest seat becomes host, ready, and takes seat 0 when it is free.
    const next = [...room.players].sort((a, b) => a.seatIndex - b.seatIndex)[0];
    room.hostId = next.accountId;
    next.isReady = true;
    if (!room.players.some((player) => player.seatIndex === 0) &&
        !roomInvites(room).some((invite) => invite.seatIndex === 0)) next.seatIndex = 0;
  }
  pushRoom(room);
}

function playerRoom(account) {
  const room = account.roomId && rooms.get(account.roomId);
  if (!room || !room.players.some((player) => player.accountId === account.accountId)) {
    throw fail('Bạn không ở trong phòng nào.');
  }
  return room;
}

// ---------------------------------------------------------------------------------------------
// Invites
// ---------------------------------------------------------------------------------------------
function dropInvite(invite) {
  clearTimeout(invite.timer);
  invites.delete(invite.id);
}

function inviteStatus(invite, status, message) {
  emitToAccounts([invite.inviterId], 'room:invite:status', {
    inviteId: invite.id, roomId: invite.roomId, targetAccountId: invite.targetId, seatIndex: invite.seatIndex, status, message
  });
}

// ---------------------------------------------------------------------------------------------
// Matches
// ---------------------------------------------------------------------------------------------
const matchRecords = new Map(); // matchId -> { playedAt, winnerAccountId } for the leaderboard

function shuffled(list) {
  const copy = [...list];
  for (let i = copy.length - 1; i > 0; i--) {
    const j = crypto.randomInt(i + 1);
    [copy[i], copy[j]] = [copy[j], copy[i]];
  }
  return copy;
}

const activeParticipants = (match) => match.participants.filter((p) => !p.forfeited);

function standings(match) {
  return [...match.participants].sort((a, b) =>
    (a.forfeited - b.forfeited) || (b.score - a.score) || (a.correctMs - b.correctMs) || (a.order - b.order));
}

const playersJson = (match) => standings(match).map((p) => ({
  accountId: p.accountId,
  displayName: accounts.get(p.accountId).displayName,
  photoUrl: accounts.get(p.accountId).photoUrl || null,
  score: p.score
}));

function matchJson(match) {
  const question = match.status === 'PLAYING' ? match.questions[match.current] : null;
  return {
    id: match.id,
    roomId: match.roomId,
    status: match.status,
    currentQuestion: match.current,
    questionCount: match.questions.length,
    questionStartedAt: match.questionStartedAt,
    questionEndsAt: match.questionEndsAt,
    question: question ? { prompt: question.prompt, options: question.options } : null,
    players: playersJson(match),
    answeredAccountIds: [...match.answers.keys()],
    lastQuestionResult: match.lastResult,
    reason: match.reason,
    winnerAccountId: match.winnerAccountId,
    forfeitedAccountIds: match.participants.filter((p) => p.forfeited).map((p) => p.accountId),
    coinPayouts: match.coinPayouts,
    stakePerPlayer: match.stakePerPlayer,
    serverTime: Date.now()
  };
}

const matchAudience = (match) => {
  const room = rooms.get(match.roomId);
  return room ? room.players.map((player) => player.accountId) : [];
};

function startMatch(room) {
  const participants = room.players.map((player) => accounts.get(player.accountId));
  const broke = participants.find((account) => account.balance < room.stakePerPlayer);
  if (broke) throw fail(`${broke.displayName} không đủ ${room.stakePerPlayer} Coin để vào trận.`);
  for (const account of participants) account.balance -= room.stakePerPlayer;
  const match = {
    id: newId(),
    roomId: room.id,
    roomName: room.name,
    stakePerPlayer: room.stakePerPlayer,
    maximumPlayers: room.maximumPlayers,
    status: 'PREPARING_5',
    questions: shuffled(QUESTIONS).slice(0, QUESTION_COUNT),
    current: 0,
    questionStartedAt: 0,
    questionEndsAt: 0,
    revealing: false,
    answers: new Map(), // accountId -> { choice, correct, points, elapsedMs }
    lastResult: null,
    reason: null,
    winnerAccountId: null,
    coinPayouts: [],
    participants: [...room.players].sort((a, b) => a.seatIndex - b.seatIndex)
      .map((player, order) => ({ accountId: player.accountId, score: 0, correctMs: 0, forfeited: false, order })),
    timer: null
  };
  room.match = match;
  room.status = match.status;
  match.timer = setTimeout(() => stepPreparing(match), PREPARING_STEP_MS);
  return match;
}

function setMatchStatus(match, status) {
  match.status = status;
  const room = rooms.get(match.roomId);
  if (room && room.match === match && room.status !== status) {
    room.status = status;
    pushRoom(room);
  }
}

function stepPreparing(match) {
  const step = Number(match.status.split('_')[1]);
  if (step > 1) {
    setMatchStatus(match, `PREPARING_${step - 1}`);
    emitToAccounts(matchAudience(match), 'match:progress', matchJson(match));
    match.timer = setTimeout(() => stepPreparing(match), PREPARING_STEP_MS);
  } else {
    beginQuestion(match, 0);
  }
}

function beginQuestion(match, index) {
  match.current = index;
  match.answers = new Map();
  match.revealing = false;
  match.questionStartedAt = Date.now();
  match.questionEndsAt = match.questionStartedAt + QUESTION_MS;
  setMatchStatus(match, 'PLAYING');
  emitToAccounts(matchAudience(match), 'match:progress', matchJson(match));
  match.timer = setTimeout(() => endQuestion(match), QUESTION_MS);
}

// Correct answers score 500 plus up to 500 more for speed; wrong or missing answers score 0.
function answerPoints(match, elapsedMs) {
  const remaining = Math.max(0, QUESTION_MS - elapsedMs);
  return 500 + (QUESTION_MS > 0 ? Math.round(500 * remaining / QUESTION_MS) : 0);
}

function maybeEndQuestionEarly(match) {
  if (match.status !== 'PLAYING' || match.revealing) return;
  const active = activeParticipants(match);
  if (active.length > 0 && active.every((p) => match.answers.has(p.accountId))) {
    setImmediate(() => endQuestion(match));
  }
}

function endQuestion(match) {
  if (match.status !== 'PLAYING' || match.revealing) return;
  clearTimeout(match.timer);
  match.revealing = true;
  const question = match.questions[match.current];
  for (const [accountId, answer] of match.answers) {
    const participant = match.participants.find((p) => p.accountId === accountId);
    if (participant && answer.correct) {
      participant.score += answer.points;
      participant.correctMs += answer.elapsedMs;
    }
  }
  match.lastResult = {
    questionIndex: match.current,
    correctIndex: question.correctIndex,
    answers: [...match.answers].map(([accountId, answer]) => ({
      accountId, choice: answer.choice, correct: answer.correct, points: answer.correct ? answer.points : 0
    })),
    players: playersJson(match),
    revealedAt: Date.now()
  };
  emitToAccounts(matchAudience(match), 'match:question:result', match.lastResult);
  const next = match.current + 1;
  match.timer = setTimeout(() => {
    if (next < match.questions.length) beginQuestion(match, next);
    else finishMatch(match, 'completed');
  }, RESULT_REVEAL_MS);
}

// Mirrors CoinRewardCalculator: 15% fee, then 2 seats -> winner takes the rest; 3 seats -> 70% of
// the gross pool to 1st, the rest of the distributable pool to 2nd; otherwise the top half
// (rounded up) split evenly, leftover coins one each to the best ranks.
function calculatePayouts(stake, ranked, maximumPlayers) {
  const total = stake * ranked.length;
  const distributable = total - Math.floor(total * SYSTEM_FEE_PERCENT / 100);
  const winnerCount = Math.min(ranked.length, maximumPlayers === 2 ? 1 : maximumPlayers === 3 ? 2 : Math.floor((ranked.length + 1) / 2));
  if (stake === 0) return [];
  const winners = ranked.slice(0, winnerCount);
  return winners.map((p, index) => {
    let amount;
    if (maximumPlayers === 2 && index === 0) amount = distributable;
    else if (maximumPlayers === 3 && index === 0) amount = Math.floor(total * 70 / 100);
    else if (maximumPlayers === 3 && index === 1) amount = distributable - Math.floor(total * 70 / 100);
    else amount = Math.floor(distributable / winners.length) + (index < distributable % winners.length ? 1 : 0);
    return { accountId: p.accountId, rank: index + 1, amount };
  });
}

function finishMatch(match, reason) {
  if (match.status === 'FINISHED') return;
  clearTimeout(match.timer);
  match.status = 'FINISHED';
  match.reason = reason;
  match.revealing = false;
  match.questionEndsAt = 0;
  const ranked = standings(match);
  const winner = ranked.find((p) => !p.forfeited);
  match.winnerAccountId = winner ? winner.accountId : null;
  // A payout earned by a rank held by a forfeited player is not paid (it stays with the system).
  match.coinPayouts = calculatePayouts(match.stakePerPlayer, ranked, match.maximumPlayers)
    .filter((payout) => !match.participants.find((p) => p.accountId === payout.accountId).forfeited)
    .map((payout) => ({ ...payout, displayName: accounts.get(payout.accountId).displayName }));
  for (const payout of match.coinPayouts) accounts.get(payout.accountId).balance += payout.amount;

  const playedAt = Date.now();
  const winnerAccount = winner && accounts.get(winner.accountId);
  const players = ranked.map((p, index) => ({
    accountId: p.accountId,
    displayName: accounts.get(p.accountId).displayName,
    score: p.score,
    rank: index + 1,
    photoUrl: accounts.get(p.accountId).photoUrl || null
  }));
  matchRecords.set(match.id, { playedAt, winnerAccountId: match.winnerAccountId });
  for (const entry of players) {
    const paid = match.coinPayouts.find((payout) => payout.accountId === entry.accountId);
    accounts.get(entry.accountId).history.set(match.id, {
      id: match.id,
      roomName: match.roomName,
      score: entry.score,
      questionCount: match.questions.length,
      playedAtLabel: timeLabel(playedAt),
      playedAtEpochMillis: playedAt,
      winnerAccountId: match.winnerAccountId,
      winnerDisplayName: winnerAccount ? winnerAccount.displayName : null,
      winnerPhotoUrl: winnerAccount ? winnerAccount.photoUrl || null : null,
      playerRank: entry.rank,
      stakePerPlayer: match.stakePerPlayer,
      coinChange: (paid ? paid.amount : 0) - match.stakePerPlayer,
      players
    });
  }

  const room = rooms.get(match.roomId);
  if (room && room.match === match) {
    room.status = 'FINISHED';
    for (const player of room.players) player.isReady = false;
    emitToAccounts(matchAudience(match), 'match:finished', matchJson(match));
    pushRoom(room);
  }
}

function forfeit(room, accountId) {
  const match = room.match;
  const participant = match && match.status !== 'FINISHED' &&
    match.participants.find((p) => p.accountId === accountId && !p.forfeited);
  if (participant) participant.forfeited = true;
  removePlayer(room, accountId); // may delete the room when it empties
  if (!participant) return;
  const active = activeParticipants(match);
  if (active.length <= 1) {
    finishMatch(match, active.length === 1 ? 'forfeit' : 'abandoned');
    return;
  }
  emitToAccounts(matchAudience(match), 'match:progress', matchJson(match));
  maybeEndQuestionEarly(match);
}

// ---------------------------------------------------------------------------------------------
// Direct messages: one store, plus a mailbox per account giving each message a per-account sequence.
// ---------------------------------------------------------------------------------------------
const directMessages = new Map(); // messageId -> message

function messageView(message, seq) {
  const sender = accounts.get(message.senderAccountId);
  const recipient = accounts.get(message.recipientAccountId);
  return {
    id: message.id,
    clientMessageId: message.clientMessageId,
    senderAccountId: sender.accountId,
    senderDisplayName: sender.displayName,
    senderPhotoUrl: sender.photoUrl || null,
    recipientAccountId: recipient.accountId,
    recipientDisplayName: recipient.displayName,
    recipientPhotoUrl: recipient.photoUrl || null,
    message: message.text,
    timestamp: message.timestamp,
    sequence: seq
  };
}

function deliver(account, message) {
  account.lastSeq += 1;
  account.mailbox.push({ seq: account.lastSeq, messageId: message.id });
  return account.lastSeq;
}

// Messages after a cursor, oldest first. The returned cursor passes hidden messages too.
function pageAfter(account, afterSequence, limit) {
  const after = Math.max(0, Number(afterSequence) || 0);
  const messages = [];
  let cursor = after;
  let hasMore = false;
  for (const entry of account.mailbox) {
    if (entry.seq <= after) continue;
    const message = directMessages.get(entry.messageId);
    if (message.hiddenFor.has(account.accountId)) { cursor = entry.seq; continue; }
    if (messages.length >= limit) { hasMore = true; break; }
    messages.push(messageView(message, entry.seq));
    cursor = entry.seq;
  }
  return { messages, cursor, hasMore };
}

// ---------------------------------------------------------------------------------------------
// Socket.IO events
// ---------------------------------------------------------------------------------------------
function bindSocket(socket, account) {
  if (socket.data.accountId === account.accountId) return account;
  if (socket.data.accountId) {
    socket.leave(accountChannel(socket.data.accountId));
    socket.leave(directChannel(socket.data.accountId));
    accounts.get(socket.data.accountId)?.presenceSockets.delete(socket.id);
    socket.data.presence = false;
    socket.data.direct = false;
  }
  socket.data.accountId = account.accountId;
  socket.join(accountChannel(account.accountId));
  return account;
}

// Who is calling: the payload's token first. Then, for events whose subject is the accountId they
// carry (accountIdFirst: history, room:return), that accountId; otherwise this socket's account,
// and only then (allowAccountId: room:create/room:join) the accountId in the payload.
function caller(socket, payload, { allowAccountId = false, accountIdFirst = false, optional = false } = {}) {
  if (str(payload.firebaseIdToken)) return bindSocket(socket, accountFromToken(payload.firebaseIdToken, payload));
  const byId = () => {
    const account = ensureAccount(str(payload.accountId), payload);
    return socket.data.accountId ? account : bindSocket(socket, account);
  };
  if (accountIdFirst && str(payload.accountId)) return byId();
  if (socket.data.accountId && accounts.has(socket.data.accountId)) return accounts.get(socket.data.accountId);
  if ((allowAccountId || accountIdFirst) && str(payload.accountId)) return byId();
  if (optional) return null;
  throw fail('Phiên đăng nhập chưa sẵn sàng. Vui lòng thử lại.');
}

function isInRoom(room, accountId) {
  return room.players.some((player) => player.accountId === accountId);
}

const handlers = {
  'rooms:list': (socket) => ({ rooms: visibleRooms(socket.data.accountId) }),

  'room:lookup': (socket, p) => {
    const room = roomByCode(p.code);
    if (!room) throw fail('Không tìm thấy phòng có mã này.');
    return roomEnvelope(room);
  },

  'room:create': (socket, p) => {
    const account = caller(socket, p, { allowAccountId: true });
    const stake = Number(p.stakePerPlayer ?? 0);
    const maximumPlayers = p.maximumPlayers === undefined || p.maximumPlayers === null ? 12 : Number(p.maximumPlayers);
    if (!ALLOWED_CAPACITIES.includes(maximumPlayers)) throw fail('Số người chơi không hợp lệ.');
    if (!ALLOWED_STAKES.includes(stake)) throw fail('Mức cược không hợp lệ.');
    if (account.balance < stake) throw fail(`Số dư ${account.balance} Coin không đủ để tạo phòng cược ${stake} Coin.`);
    leaveCurrentRoom(account);
    const code = newRoomCode();
    const room = {
      id: newId(),
      name: `Phòng ${code}`,
      code,
      visibility: p.visibility === 'PRIVATE' ? 'PRIVATE' : 'PUBLIC',
      stakePerPlayer: stake,
      players: [{ accountId: account.accountId, isReady: true, seatIndex: 0 }],
      hostId: account.accountId,
      status: 'WAITING',
      minimumPlayers: minimumFor(maximumPlayers),
      maximumPlayers,
      match: null,
      createdAt: Date.now()
    };
    rooms.set(room.id, room);
    account.roomId = room.id;
    pushRoom(room);
    return roomEnvelope(room);
  },

  'room:join': (socket, p) => {
    const account = caller(socket, p, { allowAccountId: true });
    const room = roomByCode(p.code);
    if (!room) throw fail('Không tìm thấy phòng có mã này.');
    if (!isInRoom(room, account.accountId)) {
      addPlayer(room, account, Number.isInteger(p.seatIndex) ? p.seatIndex : null);
      pushRoom(room);
    }
    return roomEnvelope(room);
  },

  'room:capacity': (socket, p) => {
    const account = caller(socket, p);
    const room = playerRoom(account);
    const maximumPlayers = Number(p.maximumPlayers);
    if (!ALLOWED_CAPACITIES.includes(maximumPlayers)) throw fail('Sức chứa phòng không hợp lệ.');
    if (room.status !== 'WAITING') throw fail('Chỉ có thể đổi sức chứa khi phòng đang chờ.');
    if (room.hostId !== account.accountId) throw fail('Chỉ chủ phòng mới được đổi sức chứa.');
    if (room.players.length > maximumPlayers) throw fail('Sức chứa mới không được ít hơn số người đang trong phòng.');
    room.maximumPlayers = maximumPlayers;
    room.minimumPlayers = minimumFor(maximumPlayers);
    [...room.players].sort((a, b) => a.seatIndex - b.seatIndex).forEach((player, seat) => { player.seatIndex = seat; });
    for (const invite of roomInvites(room)) {
      if (invite.seatIndex < maximumPlayers && !room.players.some((player) => player.seatIndex === invite.seatIndex)) continue;
      dropInvite(invite);
      inviteStatus(invite, 'cancelled', 'Lời mời đã bị hủy vì phòng đổi sức chứa.');
    }
    pushRoom(room);
    return roomEnvelope(room);
  },

  'room:ready': (socket, p) => {
    const account = caller(socket, p);
    const room = playerRoom(account);
    if (room.status !== 'WAITING') throw fail('Phòng không còn nhận trạng thái sẵn sàng.');
    const player = room.players.find((entry) => entry.accountId === account.accountId);
    player.isReady = room.hostId === account.accountId ? true : p.isReady !== false;
    pushRoom(room);
    return roomEnvelope(room);
  },

  'room:leave': (socket, p) => {
    const account = caller(socket, p);
    const room = account.roomId && rooms.get(account.roomId);
    if (!room || !isInRoom(room, account.accountId)) {
      account.roomId = null;
      return { left: false };
    }
    const inMatch = room.match && isActiveStatus(room.status);
    if (inMatch) forfeit(room, account.accountId);
    else removePlayer(room, account.accountId);
    return { left: true, forfeited: Boolean(inMatch), balance: account.balance };
  },

  'room:start': (socket, p) => {
    const account = caller(socket, p);
    const room = playerRoom(account);
    if (room.hostId !== account.accountId) throw fail('Chỉ chủ phòng mới được bắt đầu trận.');
    if (room.status !== 'WAITING') throw fail('Phòng không ở trạng thái chờ.');
    if (roomInvites(room).length) throw fail('Còn ghế đang chờ người được mời trả lời.');
    if (room.players.length < room.minimumPlayers) throw fail(`Cần đủ ${room.minimumPlayers} người chơi để bắt đầu.`);
    if (!canStart(room)) throw fail('Tất cả người chơi cần sẵn sàng trước khi trận bắt đầu.');
    const match = startMatch(room);
    const envelope = roomEnvelope(room);
    emitToAccounts(matchAudience(match), 'match:started', envelope);
    pushRoom(room);
    return envelope;
  },

  'match:answer': (socket, p) => {
    const account = caller(socket, p);
    const room = playerRoom(account);
    const match = room.match;
    if (!match || (str(p.matchId) && str(p.matchId) !== match.id)) throw fail('Trận đấu không còn hiệu lực.');
    if (match.status !== 'PLAYING' || match.revealing) throw fail('Câu hỏi này đã kết thúc.');
    if (Number(p.questionIndex) !== match.current) throw fail('Câu hỏi này đã kết thúc.');
    const participant = match.participants.find((entry) => entry.accountId === account.accountId);
    if (!participant || participant.forfeited) throw fail('Bạn không còn tham gia trận này.');
    if (match.answers.has(account.accountId)) throw fail('Bạn đã trả lời câu này.');
    const choice = Number(p.choice);
    const question = match.questions[match.current];
    if (!Number.isInteger(choice) || choice < 0 || choice >= question.options.length) throw fail('Lựa chọn không hợp lệ.');
    const elapsedMs = Date.now() - match.questionStartedAt;
    const correct = choice === question.correctIndex;
    match.answers.set(account.accountId, { choice, correct, points: correct ? answerPoints(match, elapsedMs) : 0, elapsedMs });
    const state = matchJson(match);
    emitToAccounts(matchAudience(match), 'match:progress', state);
    maybeEndQuestionEarly(match);
    return { state };
  },

  'room:invite': (socket, p) => {
    const account = caller(socket, p);
    const room = rooms.get(str(p.roomId));
    if (!room || !isInRoom(room, account.accountId)) throw fail('Bạn không ở trong phòng này.');
    if (room.status !== 'WAITING') throw fail('Chỉ có thể mời khi phòng đang chờ.');
    const target = accounts.get(str(p.targetAccountId));
    if (!target || target.presenceSockets.size === 0) throw fail('Người chơi này hiện không trực tuyến.');
    if (isInRoom(room, target.accountId)) throw fail('Người chơi đã ở trong phòng.');
    for (const old of roomInvites(room)) if (old.targetId === target.accountId) dropInvite(old);
    const wanted = Number.isInteger(p.seatIndex) && p.seatIndex >= 0 ? p.seatIndex : null;
    const seat = freeSeat(room, wanted, null);
    if (seat < 0 || room.players.length + roomInvites(room).length >= room.maximumPlayers) throw fail('Phòng đã hết ghế trống.');
    if (wanted !== null && seat !== wanted) throw fail('Ghế này đã có người hoặc đang được giữ.');
    const invite = { id: newId(), roomId: room.id, seatIndex: seat, inviterId: account.accountId, targetId: target.accountId };
    invite.timer = setTimeout(() => {
      if (!invites.has(invite.id)) return;
      dropInvite(invite);
      inviteStatus(invite, 'expired', `Lời mời gửi ${target.displayName} đã hết hạn.`);
      const current = rooms.get(invite.roomId);
      if (current) pushRoom(current);
    }, INVITE_MS);
    invites.set(invite.id, invite);
    emitToAccounts([target.accountId], 'room:invited', {
      inviteId: invite.id,
      roomId: room.id,
      roomCode: room.code,
      roomName: room.name,
      stakePerPlayer: room.stakePerPlayer,
      inviterAccountId: account.accountId,
      inviterDisplayName: account.displayName,
      inviterPhotoUrl: account.photoUrl || null,
      seatIndex: seat,
      expiresAt: Date.now() + INVITE_MS
    });
    pushRoom(room);
    return { inviteId: invite.id, seatIndex: seat, room: roomJson(room) };
  },

  'room:invite:respond': (socket, p) => {
    const invite = invites.get(str(p.inviteId));
    const accepted = p.accepted === true;
    const account = caller(socket, p, { optional: !accepted });
    if (!invite) {
      if (!accepted) return {}; // declining an expired/unknown invite is harmless
      throw fail('Lời mời đã hết hạn hoặc không còn hiệu lực.');
    }
    if (account && account.accountId !== invite.targetId) throw fail('Lời mời này không dành cho bạn.');
    const target = accounts.get(invite.targetId);
    const room = rooms.get(invite.roomId);
    if (!accepted) {
      dropInvite(invite);
      inviteStatus(invite, 'declined', `${target.displayName} đã từ chối lời mời.`);
      if (room) pushRoom(room);
      return {};
    }
    if (!room) {
      dropInvite(invite);
      throw fail('Phòng không còn tồn tại.');
    }
    addPlayer(room, target, invite.seatIndex); // drops the invite on success
    inviteStatus(invite, 'accepted', `${target.displayName} đã chấp nhận lời mời.`);
    pushRoom(room);
    return roomEnvelope(room);
  },

  'room:chat:send': (socket, p) => {
    const account = caller(socket, p);
    const room = rooms.get(str(p.roomId));
    if (!room || !isInRoom(room, account.accountId)) throw fail('Bạn không ở trong phòng này.');
    const text = str(p.message).slice(0, 300);
    if (!text) throw fail('Tin nhắn không được để trống.');
    const message = {
      id: newId(),
      roomId: room.id,
      accountId: account.accountId,
      displayName: account.displayName,
      photoUrl: account.photoUrl || null,
      message: text,
      timestamp: Date.now()
    };
    emitToAccounts(room.players.map((player) => player.accountId), 'room:chat:message', message);
    return { message };
  },

  'presence:register': (socket, p) => {
    if (!str(p.firebaseIdToken)) throw fail('Phiên đăng nhập Firebase đã hết hạn. Hãy đăng nhập lại.');
    const account = caller(socket, p);
    socket.data.presence = true;
    account.presenceSockets.add(socket.id);
    return { ...publicProfile(account), balance: account.balance, roomId: account.roomId };
  },

  'presence:unregister': (socket) => {
    const account = socket.data.accountId && accounts.get(socket.data.accountId);
    if (account) account.presenceSockets.delete(socket.id);
    socket.data.presence = false;
    if (account && !socket.data.direct) {
      socket.leave(accountChannel(account.accountId));
      socket.data.accountId = null;
    }
    return {};
  },

  'presence:list': (socket) => ({
    users: [...accounts.values()]
      .filter((account) => account.presenceSockets.size > 0 && account.accountId !== socket.data.accountId)
      .map(publicProfile)
  }),

  'users:search': (socket, p) => {
    const account = caller(socket, p, { optional: true });
    const query = fold(str(p.query));
    if (!query) return { users: [] };
    return {
      users: [...accounts.values()]
        .filter((entry) => entry !== account && (fold(entry.displayName).includes(query) || fold(entry.email).includes(query)))
        .slice(0, 20)
        .map(publicProfile)
    };
  },

  'direct:account:register': (socket, p) => {
    if (!str(p.firebaseIdToken)) throw fail('Phiên đăng nhập Firebase đã hết hạn. Hãy đăng nhập lại.');
    const account = caller(socket, p);
    socket.data.direct = true;
    socket.join(directChannel(account.accountId));
    const page = pageAfter(account, p.directMessagesCursor, PAGE_LIMIT);
    return {
      ...publicProfile(account),
      allowStrangerMessages: account.allowStrangerMessages,
      directMessages: page.messages,
      cursor: page.cursor,
      hasMore: page.hasMore
    };
  },

  'direct:account:unregister': (socket) => {
    if (socket.data.accountId) socket.leave(directChannel(socket.data.accountId));
    socket.data.direct = false;
    return {};
  },

  'direct:privacy:set': (socket, p) => {
    const account = caller(socket, p);
    account.allowStrangerMessages = p.allowStrangerMessages !== false;
    return { allowStrangerMessages: account.allowStrangerMessages };
  },

  'direct:messages:sync': (socket, p) => {
    const account = caller(socket, p);
    return pageAfter(account, p.afterSequence, PAGE_LIMIT);
  },

  'direct:messages:get': (socket, p) => {
    const account = caller(socket, p);
    const target = str(p.targetAccountId);
    const limit = Math.min(PAGE_LIMIT, Math.max(1, Number(p.limit) || PAGE_LIMIT));
    const before = p.beforeSequence === undefined || p.beforeSequence === null ? Infinity : Number(p.beforeSequence);
    const rows = account.mailbox.filter((entry) => {
      const message = directMessages.get(entry.messageId);
      return entry.seq < before && !message.hiddenFor.has(account.accountId) &&
        [message.senderAccountId, message.recipientAccountId].includes(target);
    });
    const page = rows.slice(-limit);
    return {
      messages: page.map((entry) => messageView(directMessages.get(entry.messageId), entry.seq)),
      hasMore: rows.length > page.length
    };
  },

  'direct:message:send': (socket, p) => {
    const sender = caller(socket, p);
    const recipient = accounts.get(str(p.targetAccountId));
    const text = str(p.message).slice(0, 300);
    const clientMessageId = str(p.clientMessageId);
    if (!recipient) throw fail('Không tìm thấy người nhận.');
    if (recipient === sender) throw fail('Không thể tự nhắn tin cho chính mình.');
    if (!text) throw fail('Tin nhắn không được để trống.');
    const earlier = clientMessageId && sender.clientMessageIds.get(clientMessageId);
    if (earlier) {
      const entry = sender.mailbox.find((row) => row.messageId === earlier);
      return { message: messageView(directMessages.get(earlier), entry.seq) };
    }
    // A stranger is someone the recipient has never written to.
    const known = [...directMessages.values()].some((message) =>
      message.senderAccountId === recipient.accountId && message.recipientAccountId === sender.accountId);
    if (!recipient.allowStrangerMessages && !known) {
      throw fail(`${recipient.displayName} không nhận tin nhắn từ người lạ.`);
    }
    const message = {
      id: newId(),
      clientMessageId: clientMessageId || null,
      senderAccountId: sender.accountId,
      recipientAccountId: recipient.accountId,
      text,
      timestamp: Date.now(),
      hiddenFor: new Set()
    };
    directMessages.set(message.id, message);
    if (clientMessageId) sender.clientMessageIds.set(clientMessageId, message.id);
    const senderSeq = deliver(sender, message);
    const recipientSeq = deliver(recipient, message);
    io.to(directChannel(recipient.accountId)).emit('direct:message', messageView(message, recipientSeq));
    const senderView = messageView(message, senderSeq);
    // The sender's other signed-in sockets (other devices) get it as a sync batch.
    socket.to(directChannel(sender.accountId)).emit('direct:messages:sync', { messages: [senderView], cursor: senderSeq });
    return { message: senderView };
  },

  'direct:message:delete-for-me': (socket, p) => {
    const account = caller(socket, p);
    const message = directMessages.get(str(p.messageId));
    if (!message || ![message.senderAccountId, message.recipientAccountId].includes(account.accountId)) {
      throw fail('Tin nhắn không hợp lệ.');
    }
    message.hiddenFor.add(account.accountId);
    socket.to(directChannel(account.accountId)).emit('direct:message:hidden', { messageId: message.id });
    return { messageId: message.id };
  },

  'history:get': (socket, p) => {
    const account = caller(socket, p, { accountIdFirst: true });
    const history = [...account.history.values()].sort((a, b) => b.playedAtEpochMillis - a.playedAtEpochMillis);
    return { accountId: account.accountId, history };
  },

  'history:sync': (socket, p) => {
    const account = caller(socket, p, { accountIdFirst: true });
    let stored = 0;
    for (const item of Array.isArray(p.history) ? p.history : []) {
      const id = item && str(item.id);
      if (!id || account.history.has(id)) continue; // the server's own record of a match wins
      const playedAt = Number(item.playedAtEpochMillis) || 0;
      const entry = {
        id,
        roomName: str(item.roomName) || 'RenbeBex',
        score: Number(item.score) || 0,
        questionCount: Number(item.questionCount) || QUESTION_COUNT,
        playedAtLabel: playedAt ? timeLabel(playedAt) : 'Chưa rõ thời gian',
        playedAtEpochMillis: playedAt,
        winnerAccountId: str(item.winnerAccountId) || null,
        winnerDisplayName: str(item.winnerDisplayName) || null,
        winnerPhotoUrl: str(item.winnerPhotoUrl) || null,
        playerRank: Number(item.playerRank) > 0 ? Number(item.playerRank) : null,
        stakePerPlayer: Number(item.stakePerPlayer) || 0,
        coinChange: item.coinChange === undefined || item.coinChange === null ? null : Number(item.coinChange),
        players: (Array.isArray(item.players) ? item.players : []).filter((row) => row && str(row.accountId)).map((row) => ({
          accountId: str(row.accountId),
          displayName: str(row.displayName) || 'Người chơi',
          score: Number(row.score) || 0,
          rank: Number(row.rank ?? row.playerRank) || 0,
          photoUrl: str(row.photoUrl) || null
        }))
      };
      account.history.set(id, entry);
      stored += 1;
      if (!matchRecords.has(id) && entry.winnerAccountId) {
        if (!accounts.has(entry.winnerAccountId)) {
          ensureAccount(entry.winnerAccountId, { displayName: entry.winnerDisplayName, photoUrl: entry.winnerPhotoUrl });
        }
        matchRecords.set(id, { playedAt, winnerAccountId: entry.winnerAccountId });
      }
    }
    return { stored };
  },

  // Wins per account among matches played inside [startEpochMillis, endEpochMillis].
  'leaderboard:get': (socket, p) => {
    const start = Number.isFinite(Number(p.startEpochMillis)) ? Number(p.startEpochMillis) : 0;
    const end = p.endEpochMillis === undefined || p.endEpochMillis === null || !Number.isFinite(Number(p.endEpochMillis))
      ? Infinity : Number(p.endEpochMillis);
    const wins = new Map();
    for (const record of matchRecords.values()) {
      if (!record.winnerAccountId || record.playedAt < start || record.playedAt > end) continue;
      wins.set(record.winnerAccountId, (wins.get(record.winnerAccountId) || 0) + 1);
    }
    const entries = [...wins]
      .map(([accountId, count]) => ({ ...publicProfile(accounts.get(accountId)), points: count, totalWins: count }))
      .sort((a, b) => (b.points - a.points) || a.displayName.localeCompare(b.displayName))
      .slice(0, 100);
    return { startEpochMillis: start, endEpochMillis: Number.isFinite(end) ? end : null, entries };
  },

  // After FINISHED: the first player back turns the room into a fresh WAITING room.
  'room:return': (socket, p) => {
    const account = caller(socket, p, { accountIdFirst: true });
    const room = rooms.get(str(p.roomId));
    if (!room) throw fail('Phòng không còn tồn tại.');
    if (!isInRoom(room, account.accountId)) throw fail('Bạn không còn ở trong phòng này.');
    if (room.status === 'FINISHED') {
      room.status = 'WAITING';
      room.match = null;
      for (const player of room.players) player.isReady = player.accountId === room.hostId;
      pushRoom(room);
    } else if (room.status !== 'WAITING') {
      throw fail('Trận đấu trong phòng vẫn đang diễn ra.');
    }
    account.roomId = room.id;
    return { room: roomJson(room), matchId: str(p.matchId) || null };
  }
};

io.on('connection', (socket) => {
  socket.data.accountId = null;
  for (const [event, handler] of Object.entries(handlers)) {
    socket.on(event, (...args) => {
      const ack = typeof args[args.length - 1] === 'function' ? args.pop() : () => {};
      const payload = args[0] && typeof args[0] === 'object' && !Array.isArray(args[0]) ? args[0] : {};
      try {
        ack({ ok: true, ...(handler(socket, payload) || {}) });
      } catch (error) {
        if (!(error instanceof Fail)) console.error(`[game-server] ${event} failed:`, error);
        ack({ ok: false, message: error instanceof Fail ? error.message : 'Máy chủ gặp lỗi, vui lòng thử lại.' });
      }
    });
  }
  socket.on('disconnect', () => {
    const account = socket.data.accountId && accounts.get(socket.data.accountId);
    if (account) account.presenceSockets.delete(socket.id);
  });
});

httpServer.listen(PORT, '127.0.0.1', () => {
  process.stdout.write(`LISTENING ${httpServer.address().port}\n`);
});

function shutdown() {
  io.close();
  httpServer.close(() => process.exit(0));
  setTimeout(() => process.exit(0), 500).unref();
}
process.on('SIGTERM', shutdown);
process.on('SIGINT', shutdown);
