/*
 * Cleanup result for a disposable effect that stops using a media controller obtained through a
 * future.
 */
package com.renbebex.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref

internal class MusicControllerDisposable(
    private val disposed: Ref.BooleanRef,
    private val controllerFuture: ListenableFuture<MediaController>,
    private val musicController: MutableState<MediaController?>
) : DisposableEffectResult {
    override fun dispose() {
        // Sets the shared flag, clears the published controller to null, then releases the
        // future's controller or cancels it if not yet connected.
        disposed.element = true
        musicController.value = null
        MediaController.releaseFuture(controllerFuture)
    }
}
