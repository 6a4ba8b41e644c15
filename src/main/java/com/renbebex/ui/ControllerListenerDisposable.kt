/*
 * Cleanup result for a Compose disposable effect that detaches the given listener from the media
 * controller when the effect leaves.
 */
package com.renbebex.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.session.MediaController

internal class ControllerListenerDisposable(
    private val controller: MediaController,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        controller.removeListener(listener)
    }
}
