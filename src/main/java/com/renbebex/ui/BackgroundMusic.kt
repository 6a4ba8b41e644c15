package com.renbebex.ui

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.renbebex.data.RemoteMusicTrack
import com.renbebex.data.ServerMusicRepository
import com.renbebex.ui.theme.Cyan
import com.renbebex.ui.theme.Navy
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt

/**
 * Reads the server's catalog (https tracks only) and restores the chosen track kept in
 * appPreferences when it is still in the catalog; otherwise no track is chosen and playback
 * starts at the first one. A failure keeps the tracks already shown.
 */
internal suspend fun refreshServerMusicCatalog(
    musicCatalogLoadingState: MutableState<Boolean>,
    appPreferences: SharedPreferences,
    remoteMusicTracksState: MutableState<List<RemoteMusicTrack>>,
    musicCatalogErrorState: MutableState<String?>,
    selectedServerMusicIdState: MutableState<String?>,
) {
    musicCatalogLoadingState.value = true
    try {
        val tracks = ServerMusicRepository().tracks()
        remoteMusicTracksState.value = tracks
        musicCatalogErrorState.value = null
        val storedId = appPreferences.getString("background_music_track_id", null)
        selectedServerMusicIdState.value = storedId?.takeIf { id -> tracks.any { it.id == id } }
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        Log.w("RenbeBexMusic", "music catalog failed", error)
        musicCatalogErrorState.value = "Không tải được danh sách nhạc từ máy chủ. Hãy thử lại."
    } finally {
        musicCatalogLoadingState.value = false
    }
}

/**
 * Play and pause, music on or off and the chosen track, sent to the music service through the
 * app's controller. Music on or off is kept in appPreferences (background_music_playing); a
 * pause keeps music on. The catalog's tracks are set on the controller when playback is first
 * requested, again after the playlist ran out (MusicPlayerListener clears the request) and when
 * a track is chosen while music is on.
 */
internal class BackgroundMusicPlayback(
    private val appPreferences: SharedPreferences,
    private val musicController: State<MediaController?>,
    private val remoteMusicTracks: State<List<RemoteMusicTrack>>,
    private val selectedServerMusicId: MutableState<String?>,
    private val backgroundMusicEnabled: MutableState<Boolean>,
    private val musicPlaybackRequested: MutableState<Boolean>,
    private val musicPlaybackStatus: MutableState<String>,
) {
    /**
     * The floating button: pauses what plays or is loading; otherwise (paused, stopped by an
     * error, ended or off) turns music on and plays.
     */
    fun toggle() {
        val controller = musicController.value
        val state = controller?.playbackState
        if (controller?.playWhenReady == true && (state == Player.STATE_BUFFERING || state == Player.STATE_READY)) {
            controller.pause()
        } else {
            setEnabled(true)
        }
    }

    fun setEnabled(enabled: Boolean) {
        backgroundMusicEnabled.value = enabled
        appPreferences.edit().putBoolean("background_music_playing", enabled).apply()
        if (enabled) {
            start()
        } else {
            // A player that is not playing sends no callback, so the text is set here.
            musicPlaybackStatus.value = "Đang tắt"
            musicController.value?.pause()
        }
    }

    /** Keeps the chosen track; with music on, the playlist starts again from it. */
    fun choose(track: RemoteMusicTrack) {
        selectedServerMusicId.value = track.id
        appPreferences.edit().putString("background_music_track_id", track.id).apply()
        if (backgroundMusicEnabled.value) start(fromChosenTrack = true)
    }

    /** Plays when music is on and both the controller and the catalog are there. */
    fun start(fromChosenTrack: Boolean = false) {
        val controller = musicController.value ?: return
        val tracks = remoteMusicTracks.value
        if (!backgroundMusicEnabled.value || tracks.isEmpty()) return
        if (fromChosenTrack || !musicPlaybackRequested.value || controller.mediaItemCount == 0) {
            val startIndex = tracks.indexOfFirst { it.id == selectedServerMusicId.value }.coerceAtLeast(0)
            controller.setMediaItems(tracks.map { it.toMediaItem() }, startIndex, 0L)
        }
        // A new player, or one an error stopped, is prepared (again).
        if (controller.playbackState == Player.STATE_IDLE) controller.prepare()
        musicPlaybackRequested.value = true
        controller.play()
    }
}

private fun RemoteMusicTrack.toMediaItem(): MediaItem = MediaItem.Builder()
    .setMediaId(id)
    .setUri(audioUrl)
    .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setArtist(artist).build())
    .build()

/**
 * The floating music button over the pages: a tap plays or pauses, a drag moves it within the
 * screen, and it stays where it is left (position, Offset.Unspecified until first moved). Unmoved
 * it sits at the right edge, three quarters down.
 */
@Composable
fun FloatingMusicButton(isPlaying: Boolean, position: MutableState<Offset>, onToggle: () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val sizePx = with(LocalDensity.current) { 56.dp.roundToPx() }
        val maxX = (constraints.maxWidth - sizePx).coerceAtLeast(0)
        val maxY = (constraints.maxHeight - sizePx).coerceAtLeast(0)
        // The drag handle lives across recompositions and adds each step to the position it reads
        // here, so this reads the stored position itself, not a copy taken at composition.
        val latestPosition = remember(maxX, maxY) {
            derivedStateOf {
                val stored = position.value
                if (stored.isSpecified) {
                    Offset(stored.x.coerceIn(0f, maxX.toFloat()), stored.y.coerceIn(0f, maxY.toFloat()))
                } else {
                    Offset(maxX.toFloat(), maxY * 0.75f)
                }
            }
        }
        Box(
            Modifier
                .offset { latestPosition.value.let { IntOffset(it.x.roundToInt(), it.y.roundToInt()) } }
                .size(56.dp)
                .pointerInput(maxX, maxY, FloatingMusicDragHandle(latestPosition, maxX, maxY, position))
                .clip(CircleShape)
                .background(Cyan)
                .clickable(onClick = onToggle)
                .semantics { contentDescription = "Nút nhạc nền" },
            contentAlignment = Alignment.Center,
        ) {
            Text(if (isPlaying) "❚❚" else "♪", color = Navy, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
    }
}
