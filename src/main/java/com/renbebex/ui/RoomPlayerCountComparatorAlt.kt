/*
 * Puts rooms with more players first; equal counts compare as zero.
 */
package com.renbebex.ui

import com.renbebex.data.GameRoom

class RoomPlayerCountComparatorAlt : Comparator<GameRoom> {
    override fun compare(a: GameRoom, b: GameRoom): Int {
        return compareValues(b.players.size, a.players.size)
    }
}
