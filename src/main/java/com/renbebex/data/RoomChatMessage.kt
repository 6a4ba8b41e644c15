/*
 * Immutable record of one chat message, tied to its room and its sender's account.
 */
package com.renbebex.data

data class RoomChatMessage(
    val id: String,
    val roomId: String,
    val accountId: String,
    val displayName: String,
    val message: String,
    val timestamp: Long
)
