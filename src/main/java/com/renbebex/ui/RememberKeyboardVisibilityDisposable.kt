/*
 * Removes a global layout listener from the view's tree observer when the Compose effect holding
 * this result is disposed.
 */
package com.renbebex.ui

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

class RememberKeyboardVisibilityDisposable(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener
) : DisposableEffectResult {
    override fun dispose() {
        // Removing a listener from a dead observer throws, so removal happens only while the
        // observer is alive.
        if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
