package com.renbebex.ui

import com.renbebex.data.GameRoom

// Orders rooms so that the ones with the most players come first.
private object RoomsByPlayerCountDescending : Comparator<GameRoom> {
    /**
     * Arguments are swapped to get descending order; equal counts compare as zero.
     */
    override fun compare(a: GameRoom, b: GameRoom): Int =
        compareValues(b.players.size, a.players.size)
}
