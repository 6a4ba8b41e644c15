/*
 * Copies each Boolean emitted by a flow into the isNearLatest state for Compose readers.
 */
package com.renbebex.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class NearLatestCollector(
    private val isNearLatest: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        isNearLatest.value = value
    }
}
