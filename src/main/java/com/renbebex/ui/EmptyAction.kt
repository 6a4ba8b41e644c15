/*
 * A shared no-op callback that does nothing when invoked.
 */
package com.renbebex.ui

internal object EmptyAction : () -> Unit {
    override fun invoke() = Unit
}
