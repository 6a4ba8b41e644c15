/*
 * Copies media-controller playback events into Compose state and shared preferences, so the UI can
 * show the current track and a status string. A track change stores the track id. A play or pause
 * change updates the playing flag. When the queue ends with music enabled, the stored playback
 * request is cleared. Errors replace the status and are logged.
 */
package com.renbebex.ui

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController

class MusicPlayerListener internal constructor(
    private val appPreferences: SharedPreferences,
    private val selectedServerMusicId: MutableState<String?>,
    private val controller: MediaController,
    private val musicIsPlaying: MutableState<Boolean>,
    private val backgroundMusicEnabled: MutableState<Boolean>,
    private val musicPlaybackRequested: MutableState<Boolean>,
    private val musicPlaybackStatus: MutableState<String>
) : Player.Listener {
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // A transition with no item is ignored and keeps the previous selection.
        val trackId = mediaItem?.mediaId ?: return
        selectedServerMusicId.value = trackId
        appPreferences.edit().putString("background_music_track_id", trackId).apply()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        musicIsPlaying.value = isPlaying
        // Only the end of the playlist, with music enabled, clears the request; pausing in any
        // other state leaves the request and its stored flag as they are.
        if (!isPlaying && backgroundMusicEnabled.value && controller.playbackState == Player.STATE_ENDED) {
            musicPlaybackRequested.value = false
            appPreferences.edit().putBoolean("background_music_playing", false).apply()
        }
        // Playing takes priority; after that, disabled music is checked before an ended queue.
        musicPlaybackStatus.value = when {
            isPlaying -> "Đang phát nhạc từ máy chủ"
            !backgroundMusicEnabled.value -> "Đang tắt"
            controller.playbackState == Player.STATE_ENDED -> "Đã phát hết danh sách nhạc"
            else -> "Đang tạm dừng"
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Other states keep the current status, so a status set by the playing or error callbacks
        // is not overwritten.
        musicPlaybackStatus.value = when (playbackState) {
            Player.STATE_BUFFERING -> "Đang tải nhạc từ máy chủ..."
            Player.STATE_ENDED -> "Đã phát hết danh sách nhạc"
            else -> musicPlaybackStatus.value
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        musicPlaybackStatus.value = "Không phát được nhạc từ máy chủ"
        Log.w("RenbeBexMusic", "Background music playback failed", error)
    }
}
