/*
 * Downloads the background music list as a JSON array over HTTP on the IO dispatcher. It maps each
 * entry to a RemoteMusicTrack, keeps only https audio, and returns the tracks sorted by sortOrder.
 */
package com.renbebex.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class ServerMusicRepository {
    suspend fun tracks(): List<RemoteMusicTrack> = withContext(Dispatchers.IO) {
        val connection = URL(serverAddress("https://server.example") + "/api/music").openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", "application/json")
        try {
            // A non-2xx status gives an empty list. Connection, read and JSON parse errors still
            // propagate to the caller.
            if (connection.responseCode !in 200..299) return@withContext emptyList()
            val rawPayload = connection.inputStream.bufferedReader().use { it.readText() }
            val rawTracks = JSONArray(rawPayload)
            (0 until rawTracks.length()).mapNotNull { index ->
                val item = rawTracks.optJSONObject(index) ?: return@mapNotNull null
                val audioUrl = item.optString("audioUrl")
                if (!audioUrl.startsWith("https://")) return@mapNotNull null
                // sortOrder defaults to the array index, and sortedBy is stable, so tracks with
                // equal orders keep the server's order.
                RemoteMusicTrack(
                    id = item.optString("id"),
                    title = item.optString("title").ifBlank { "Nhạc nền RenbeBex" },
                    artist = item.optString("artist"),
                    audioUrl = audioUrl,
                    sortOrder = item.optInt("sortOrder", index)
                )
            }.sortedBy { it.sortOrder }
        } finally {
            // Runs whether the body was read, the status was rejected or an exception was thrown.
            connection.disconnect()
        }
    }
}
