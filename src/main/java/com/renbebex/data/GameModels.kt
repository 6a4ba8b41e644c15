package com.renbebex.data

/**
 * True for PREPARING and suffixed variants like PREPARING_3; plain PREPARING counts down from 5.
 */
fun RoomStatus.isPreparing(): Boolean {
    return this == RoomStatus.PREPARING || name.startsWith("PREPARING_")
}

// Countdown is encoded as the numeric suffix of the status name, e.g. PREPARING_3.
val RoomStatus.preparingCountdownSeconds: Int
    get() = name.substringAfterLast('_').toIntOrNull()?.coerceIn(1, 5) ?: 5
