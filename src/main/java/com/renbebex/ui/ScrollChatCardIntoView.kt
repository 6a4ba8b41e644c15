/*
 * Waits 250 ms, then asks the requester to scroll its attached chat card into view.
 */
package com.renbebex.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

internal suspend fun scrollChatCardIntoView(chatCardBringIntoView: BringIntoViewRequester) {
    delay(250)
    chatCardBringIntoView.bringIntoView()
}
