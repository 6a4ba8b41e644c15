/*
 * Orders direct messages by the injected timestamp comparator and breaks ties by comparing
 * sequence values.
 */
package com.renbebex.data

import java.util.Comparator

internal class DirectMessageSequenceComparator(
    private val timestampComparator: Comparator<DirectMessage>
) : Comparator<DirectMessage> {
    override fun compare(left: DirectMessage, right: DirectMessage): Int {
        val timestampResult = timestampComparator.compare(left, right)
        if (timestampResult != 0) return timestampResult
        return compareValues(left.sequence, right.sequence)
    }
}
