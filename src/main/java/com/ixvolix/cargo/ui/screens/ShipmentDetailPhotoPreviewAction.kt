/*
 * Wraps a shipment item as a click action that, when invoked, stores it as the photo preview item.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.ShipmentItem

internal class ShipmentDetailPhotoPreviewAction(
    private val item: ShipmentItem,
    private val photoPreviewItem: MutableState<ShipmentItem?>
) : () -> Unit {
    override fun invoke() {
        photoPreviewItem.value = item
    }
}
