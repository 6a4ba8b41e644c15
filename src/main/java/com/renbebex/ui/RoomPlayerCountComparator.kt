/*
 * Orders rooms by player count, descending, because b is compared before a.
 */
package com.renbebex.ui

import com.renbebex.data.GameRoom

class RoomPlayerCountComparator : Comparator<GameRoom> {
    override fun compare(a: GameRoom, b: GameRoom): Int {
        return compareValues(b.players.size, a.players.size)
    }
}
