package com.renbebex.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.renbebex.data.RoomChatMessage
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the values the app column captures and forwards them, with the column scope, composer and
 * int, to LobbyChatColumnContent. The argument order must match that function's parameters
 * exactly, because several have the same type and a swap would still compile.
 */
class LobbyChatContent(
    val shape: RoundedCornerShape,
    val scrollState: ScrollState,
    val messages: List<RoomChatMessage>,
    val accountId: String,
    val chatDraft: MutableState<String>,
    val chatSendError: MutableState<String>,
    val chatSending: MutableState<Boolean>,
    val scope: CoroutineScope,
    val bringIntoView: BringIntoViewRequester,
    val keyboard: SoftwareKeyboardController,
    val focusManager: FocusManager,
    val send: suspend (String) -> Unit
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int) {
        LobbyChatColumnContent(shape, scrollState, messages, accountId, chatDraft, chatSendError, chatSending, scope, bringIntoView, keyboard, focusManager, send, p1, p2, p3)
    }
}
