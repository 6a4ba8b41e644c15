/*
 * Turns drag gestures into a clamped offset: each delta is added to the position read from
 * latestPosition and the result is written to storedPosition.
 */
package com.renbebex.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FloatingMusicDragHandle(
    private val latestPosition: State<Offset>,
    private val maxX: Int,
    private val maxY: Int,
    private val storedPosition: MutableState<Offset>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Consuming each change marks this drag as handled for other pointer handlers.
        detectDragGestures { change, dragAmount ->
            change.consume()
            // Move by the drag amount, kept within 0..maxX and 0..maxY.
            val nextX = (latestPosition.value.x + dragAmount.x).coerceIn(0f, maxX.toFloat())
            // For example, x 95 dragged by 10 with maxX 100 gives 100; a negative maxX or maxY
            // makes coerceIn throw.
            val nextY = (latestPosition.value.y + dragAmount.y).coerceIn(0f, maxY.toFloat())
            storedPosition.value = Offset(x = nextX, y = nextY)
        }
    }
}
