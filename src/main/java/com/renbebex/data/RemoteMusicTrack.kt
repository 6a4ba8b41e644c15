/*
 * Immutable value record for one remote music track, with value equality and copy from being a
 * data class.
 */
package com.renbebex.data

data class RemoteMusicTrack(
    val id: String,
    val title: String,
    val artist: String,
    val audioUrl: String,
    val sortOrder: Int
)
