package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.ShipmentDetail
import com.ixvolix.cargo.core.ShipmentItem

/**
 * Reading value in composition registers a read, so the caller recomposes when the detail is
 * replaced; changing fields inside the held object does not notify.
 */
private fun fastReceivingConfirmationDetail(detailState: MutableState<ShipmentDetail>): ShipmentDetail = detailState.value
private fun setFastReceivingConfirmationDetail(detailState: MutableState<ShipmentDetail>, detail: ShipmentDetail) {
    detailState.value = detail
}
private fun fastReceivingConfirmationPendingItem(pendingItemState: MutableState<ShipmentItem>): ShipmentItem =
    pendingItemState.value
private fun setFastReceivingConfirmationPendingItem(pendingItemState: MutableState<ShipmentItem>, item: ShipmentItem) {
    pendingItemState.value = item
}
/**
 * intValue reads the primitive Int without boxing, unlike a MutableState<Int>.
 */
private fun fastReceivingConfirmationSentCount(sentCountState: MutableIntState): Int = sentCountState.intValue
/**
 * No range check: any Int, including negative, is stored as given.
 */
private fun setFastReceivingConfirmationSentCount(sentCountState: MutableIntState, count: Int) {
    sentCountState.intValue = count
}
private fun fastReceivingConfirmationPrinting(printingState: MutableState<Boolean>): Boolean = printingState.value
private fun setFastReceivingConfirmationPrinting(printingState: MutableState<Boolean>, value: Boolean) {
    printingState.value = value
}
/**
 * The value is stored and returned as given, with no check for blank text.
 */
private fun fastReceivingConfirmationMessage(messageState: MutableState<String>): String = messageState.value
private fun setFastReceivingConfirmationMessage(messageState: MutableState<String>, value: String) {
    messageState.value = value
}
private fun fastReceivingConfirmationWarning(warningState: MutableState<String>): String = warningState.value
private fun setFastReceivingConfirmationWarning(warningState: MutableState<String>, value: String) {
    warningState.value = value
}
private fun fastReceivingConfirmationShowBon(showBonState: MutableState<Boolean>): Boolean = showBonState.value
private fun setFastReceivingConfirmationShowBon(showBonState: MutableState<Boolean>, value: Boolean) {
    showBonState.value = value
}
private fun fastReceivingConfirmationReconciliationNeeded(reconciliationNeededState: MutableState<Boolean>): Boolean =
    reconciliationNeededState.value
private fun setFastReceivingConfirmationReconciliationNeeded(reconciliationNeededState: MutableState<Boolean>, value: Boolean) {
    reconciliationNeededState.value = value
}
