/*
 * Holds one invitee's account id and display name, plus a photo URL that defaults to null.
 */
package com.renbebex.data

data class OnlineRoomInvitee(
    val accountId: String,
    val displayName: String,
    val photoUrl: String? = null,
)
