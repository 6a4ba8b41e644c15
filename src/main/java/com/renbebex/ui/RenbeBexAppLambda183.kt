package com.renbebex.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the values the app column captures and forwards them, with the column scope, composer and
 * int, to RenbeBexAppColumnContent. The argument order must match that function's parameters
 * exactly, because several have the same type and a swap would still compile.
 */
class RenbeBexAppLambda183(
    val `$shape`: RoundedCornerShape,
    val `$scrollState`: ScrollState,
    val `$players`: List<*>,
    val `$text`: String,
    val `$gameState`: MutableState<*>,
    val `$matchStats`: MutableState<*>,
    val `$winner`: MutableState<*>,
    val `$coroutineScope`: CoroutineScope,
    val `$bringIntoViewRequester`: BringIntoViewRequester,
    val `$keyboardController`: SoftwareKeyboardController,
    val `$focusManager`: FocusManager,
    val `$onAction`: Function2<*, *, *>
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int) {
        RenbeBexAppColumnContent(`$shape`, `$scrollState`, `$players`, `$text`, `$gameState`, `$matchStats`, `$winner`, `$coroutineScope`, `$bringIntoViewRequester`, `$keyboardController`, `$focusManager`, `$onAction`, p1, p2, p3)
    }
}
