/*
 * Applies key to the item at a given list position to yield its key.
 */
package com.ixvolix.cargo.ui.screens

class KeyedItemLookup(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { return key.invoke(items[index]) }
}
