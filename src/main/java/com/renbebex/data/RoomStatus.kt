/*
 * Enumerates ten room states, with five numbered PREPARING variants before PLAYING.
 */
package com.renbebex.data

enum class RoomStatus {
    WAITING,
    PREPARING,
    PREPARING_5,
    PREPARING_4,
    PREPARING_3,
    PREPARING_2,
    PREPARING_1,
    PLAYING,
    FINISHED,
    CANCELLED
}
