/*
 * Maps every item to a null key, whatever the item is.
 */
package com.ixvolix.cargo.ui.screens

object DefaultItemKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? { return null }
}
