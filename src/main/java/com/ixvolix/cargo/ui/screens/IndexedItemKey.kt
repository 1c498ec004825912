/*
 * Turns a key function of index and item into one taking only the index.
 */
package com.ixvolix.cargo.ui.screens

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
