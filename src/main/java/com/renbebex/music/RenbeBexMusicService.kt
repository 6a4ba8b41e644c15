/*
 * Hosts a Media3 session for game music: onCreate builds an ExoPlayer and wraps it in a session
 * that is handed to any connecting controller, and onDestroy releases the player, then the
 * session, before clearing the field.
 */
package com.renbebex.music

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class RenbeBexMusicService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this).build()
        // Passing true lets the player handle audio focus itself, pausing or ducking when another
        // app takes focus.
        player.setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_GAME).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
            true,
        )
        mediaSession = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // The player is released first, through the session, because releasing a MediaSession does
        // not release the player it wraps.
        mediaSession?.player?.release()
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }
}
