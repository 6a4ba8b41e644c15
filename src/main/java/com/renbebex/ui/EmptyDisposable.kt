/*
 * Cleanup result for a disposable effect that has nothing to undo.
 */
package com.renbebex.ui

import androidx.compose.runtime.DisposableEffectResult

internal class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
