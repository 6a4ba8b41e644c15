/*
 * Gathers the music catalog loading, track list, error and selected-track states together with the
 * app preferences into one object. Its suspend invoke passes those same instances unchanged to
 * refreshServerMusicCatalog.
 */
package com.renbebex.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.renbebex.data.RemoteMusicTrack

internal class MusicCatalogRefreshAction(
    private val musicCatalogLoadingState: MutableState<Boolean>,
    private val appPreferences: SharedPreferences,
    private val remoteMusicTracksState: MutableState<List<RemoteMusicTrack>>,
    private val musicCatalogErrorState: MutableState<String?>,
    private val selectedServerMusicIdState: MutableState<String?>,
) {
    /**
     * As a suspend operator, it must be called from a coroutine. It returns when
     * refreshServerMusicCatalog returns, and any exception that function throws reaches the caller
     * unchanged.
     */
    suspend operator fun invoke() {
        refreshServerMusicCatalog(
            musicCatalogLoadingState = musicCatalogLoadingState,
            appPreferences = appPreferences,
            remoteMusicTracksState = remoteMusicTracksState,
            musicCatalogErrorState = musicCatalogErrorState,
            selectedServerMusicIdState = selectedServerMusicIdState,
        )
    }
}
