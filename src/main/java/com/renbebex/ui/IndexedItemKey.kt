package com.renbebex.ui

/** Key of an indexed list entry: the key function gets the index and the item at it. */
class IndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException for an index outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
