/*
 * Holds one batch of direct messages, with a flag for whether more exist.
 */
package com.renbebex.data

data class DirectMessageHistoryPage(
    val messages: List<DirectMessage>,
    val hasMore: Boolean,
)
