/*
 * Holds one message sent from one account to another, with each side's display name and optional
 * photo URL; sequence defaults to zero.
 */
package com.renbebex.data

data class DirectMessage(
    val id: String,
    val senderAccountId: String,
    val senderDisplayName: String,
    val recipientAccountId: String,
    val recipientDisplayName: String,
    val message: String,
    val timestamp: Long,
    val sequence: Long = 0L,
    val senderPhotoUrl: String? = null,
    val recipientPhotoUrl: String? = null,
)
