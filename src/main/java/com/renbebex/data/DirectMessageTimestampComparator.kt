/*
 * Orders direct messages by timestamp alone, with no tie-breaking of its own.
 */
package com.renbebex.data

import java.util.Comparator

internal class DirectMessageTimestampComparator : Comparator<DirectMessage> {
    override fun compare(left: DirectMessage, right: DirectMessage): Int =
        compareValues(left.timestamp, right.timestamp)
}
