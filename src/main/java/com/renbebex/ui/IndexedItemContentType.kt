/*
 * Returns null for any index; an out-of-range index throws.
 */
package com.renbebex.ui

class IndexedItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
