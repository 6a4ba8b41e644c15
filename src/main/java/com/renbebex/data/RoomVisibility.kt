/*
 * Two-value setting that marks a room as public or private.
 */
package com.renbebex.data

enum class RoomVisibility {
    PUBLIC,
    PRIVATE
}
