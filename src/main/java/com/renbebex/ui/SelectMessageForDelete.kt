/*
 * Marks one message as pending deletion and clears the previous delete error so it is not shown
 * for the new choice.
 */
package com.renbebex.ui

import androidx.compose.runtime.MutableState
import com.renbebex.data.DirectMessage

internal class SelectMessageForDelete(
    private val message: DirectMessage,
    private val messageToDelete: MutableState<DirectMessage?>,
    private val deleteError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        messageToDelete.value = message
        deleteError.value = null
    }
}
