/*
 * Sends a one-shot, blocking return-to-room request over a fresh Socket.IO connection and turns
 * the acknowledged room JSON into a GameRoom. returnToRoom opens a socket with reconnection
 * disabled and waits on a latch for the connect event. It then emits room:return with an
 * acknowledgement callback and waits on a second latch for the reply, with each wait bounded by
 * TIMEOUT_SECONDS. A timeout, a missing reply, ok=false or a missing room each throws
 * IllegalStateException, and the socket is disconnected and closed in finally. The parsing helpers
 * fill missing fields with defaults instead of failing.
 */
package com.renbebex.data

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class ServerRoomReturnRepository {

    fun returnToRoom(
        roomId: String,
        accountId: String,
        matchId: String
    ): GameRoom {
        val socket = IO.socket(
            SERVER_URL,
            IO.Options.builder()
                .setTransports(arrayOf("websocket", "polling"))
                .setReconnection(false)
                .build()
        )
        try {
            val connected = CountDownLatch(1)
            // The listener is registered before connect() so that a fast connect event cannot be
            // missed.
            socket.once(Socket.EVENT_CONNECT) { connected.countDown() }
            socket.connect()
            // Blocks the calling thread for up to TIMEOUT_SECONDS (8) seconds.
            if (!connected.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw IllegalStateException("Could not connect to the room server.")
            }

            val acknowledged = CountDownLatch(1)
            // This is written on the socket's callback thread and read after await, and the latch
            // orders the write before the read.
            var response: JSONObject? = null
            socket.emit(
                "room:return",
                JSONObject()
                    .put("roomId", roomId)
                    .put("accountId", accountId)
                    .put("matchId", matchId),
                Ack { args ->
                    response = args.firstOrNull() as? JSONObject
                    acknowledged.countDown()
                }
            )
            if (!acknowledged.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw IllegalStateException("The server did not respond to the return-to-room request.")
            }
            val result = response ?: error("The server returned an invalid response.")
            // A missing ok field counts as failure, and the server's message, or the default text,
            // becomes the exception message.
            if (!result.optBoolean("ok")) {
                throw IllegalStateException(result.optString("message", "Could not return to the room."))
            }
            return (result.optJSONObject("room")
                ?: error("The server did not return the updated room.")).toGameRoom()
        } finally {
            socket.disconnect()
            socket.close()
        }
    }

    private fun JSONObject.toGameRoom(): GameRoom {
        val playersJson = optJSONArray("players") ?: JSONArray()
        val players = buildList {
            for (index in 0 until playersJson.length()) {
                // Players entries that are not objects are skipped instead of failing the whole
                // room.
                val player = playersJson.optJSONObject(index) ?: continue
                add(
                    RoomPlayer(
                        accountId = player.optString("accountId"),
                        displayName = player.optString("displayName", "Nguoi choi"),
                        isHost = player.optBoolean("isHost"),
                        photoUrl = player.optNullableString("photoUrl"),
                        isReady = player.optBoolean("isReady")
                    )
                )
            }
        }

        return GameRoom(
            id = optString("id"),
            name = optString("name", "RenbeBex"),
            code = optString("code"),
            visibility = runCatching {
                // An unknown visibility name makes valueOf throw, which runCatching turns into
                // PUBLIC.
                RoomVisibility.valueOf(optString("visibility", RoomVisibility.PUBLIC.name))
            }.getOrDefault(RoomVisibility.PUBLIC),
            stakePerPlayer = optLong("stakePerPlayer", 0L),
            players = players,
            status = runCatching {
                RoomStatus.valueOf(optString("status", RoomStatus.WAITING.name))
            }.getOrDefault(RoomStatus.WAITING),
            minimumPlayers = optInt("minimumPlayers", 5),
            maximumPlayers = optInt("maximumPlayers", 12),
            serverCanStart = if (has("canStart") && !isNull("canStart")) optBoolean("canStart") else null
        )
    }

    /**
     * Blank values and the literal text null both become null.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        optString(name).takeIf { it.isNotBlank() && it != "null" }

    companion object {
        private val SERVER_URL = serverAddress("https://game-api.example")
        private const val TIMEOUT_SECONDS = 8L
    }
}
