package com.ixvolix.cargo.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.Customer
import com.ixvolix.cargo.core.FastReceivingOutbox
import com.ixvolix.cargo.core.QueuedReceiving
import com.ixvolix.cargo.core.RecentReceivedPackage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun getReceiving(receiving: MutableState<Boolean>): Boolean = receiving.value

private fun setReceiving(receiving: MutableState<Boolean>, value: Boolean) {
    receiving.value = value
}

private fun getFormGeneration(formGeneration: MutableIntState): Int = formGeneration.intValue

private fun setFormGeneration(formGeneration: MutableIntState, value: Int) {
    formGeneration.intValue = value
}

private fun getReceipt(receipt: MutableState<FastReceipt?>): FastReceipt? = receipt.value

private fun setReceipt(receipt: MutableState<FastReceipt?>, value: FastReceipt?) {
    receipt.value = value
}

private fun getSelectedQueueId(selectedQueueId: MutableState<String?>): String? =
    selectedQueueId.value

private fun setSelectedQueueId(selectedQueueId: MutableState<String?>, value: String?) {
    selectedQueueId.value = value
}

private fun getQueuedBonRequested(queuedBonRequested: MutableState<Boolean>): Boolean =
    queuedBonRequested.value

private fun setQueuedBonRequested(queuedBonRequested: MutableState<Boolean>, value: Boolean) {
    queuedBonRequested.value = value
}

private fun getQueuedLabelRequested(queuedLabelRequested: MutableState<Boolean>): Boolean =
    queuedLabelRequested.value

private fun setQueuedLabelRequested(queuedLabelRequested: MutableState<Boolean>, value: Boolean) {
    queuedLabelRequested.value = value
}

private fun getQueuedDetailError(queuedDetailError: MutableState<String?>): String? =
    queuedDetailError.value

private fun setQueuedDetailError(queuedDetailError: MutableState<String?>, value: String?) {
    queuedDetailError.value = value
}

private fun getQueuedDetailRetry(queuedDetailRetry: MutableIntState): Int =
    queuedDetailRetry.intValue

private fun setQueuedDetailRetry(queuedDetailRetry: MutableIntState, value: Int) {
    queuedDetailRetry.intValue = value
}

private fun getShowUploadQueue(showUploadQueue: MutableState<Boolean>): Boolean =
    showUploadQueue.value

private fun setShowUploadQueue(showUploadQueue: MutableState<Boolean>, value: Boolean) {
    showUploadQueue.value = value
}

private fun getRecentRefreshEpoch(recentRefreshEpoch: MutableIntState): Int =
    recentRefreshEpoch.intValue

private fun setRecentRefreshEpoch(recentRefreshEpoch: MutableIntState, value: Int) {
    recentRefreshEpoch.intValue = value
}

private fun showQueuedConfirmation(
    queuedBonRequested: MutableState<Boolean>,
    queuedLabelRequested: MutableState<Boolean>,
    queuedDetailError: MutableState<String?>,
    selectedQueueId: MutableState<String?>,
    id: String
) {
    // Clears the previous job's bon and label requests and its error before selecting the new id,
    // so the new selection never inherits them.
    setQueuedBonRequested(queuedBonRequested, false)
    setQueuedLabelRequested(queuedLabelRequested, false)
    setQueuedDetailError(queuedDetailError, null)
    setSelectedQueueId(selectedQueueId, id)
}

private fun leaveConfirmation(
    receipt: MutableState<FastReceipt?>,
    selectedQueueId: MutableState<String?>,
    queuedBonRequested: MutableState<Boolean>,
    queuedLabelRequested: MutableState<Boolean>,
    recentRefreshEpoch: MutableIntState
) {
    // Clears both the receipt and the queued selection, so neither confirmation stays open after
    // leaving.
    setReceipt(receipt, null)
    setSelectedQueueId(selectedQueueId, null)
    setQueuedBonRequested(queuedBonRequested, false)
    setQueuedLabelRequested(queuedLabelRequested, false)
    // Incrementing gives a new value on every leave, so anything keyed on this epoch sees a change
    // even if the list looks the same.
    setRecentRefreshEpoch(recentRefreshEpoch, getRecentRefreshEpoch(recentRefreshEpoch) + 1)
}

private fun getOpeningRecentId(openingRecentId: MutableIntState): Int = openingRecentId.intValue

private fun setOpeningRecentId(openingRecentId: MutableIntState, value: Int) {
    openingRecentId.intValue = value
}

private fun getOpenRecentError(openRecentError: MutableState<String?>): String? =
    openRecentError.value

private fun setOpenRecentError(openRecentError: MutableState<String?>, value: String?) {
    openRecentError.value = value
}

private fun getQueueEntries(queueEntries: State<List<QueuedReceiving>>): List<QueuedReceiving> =
    queueEntries.value

private fun getRecentPackages(
    recentPackages: MutableState<List<RecentReceivedPackage>>
): List<RecentReceivedPackage> =
    recentPackages.value

private fun setRecentPackages(
    recentPackages: MutableState<List<RecentReceivedPackage>>,
    value: List<RecentReceivedPackage>
) {
    recentPackages.value = value
}

private fun openSavedShipment(
    scope: CoroutineScope,
    openingRecentId: MutableIntState,
    openRecentError: MutableState<String?>,
    repository: AmbCargoRepository,
    receipt: MutableState<FastReceipt?>,
    shipmentId: Int,
    customerName: String,
    preferredItemId: Int = 0
) {
    // Only one saved shipment is opened at a time; 0 means none is loading.
    if (getOpeningRecentId(openingRecentId) != 0) return
    // Set before launching, not inside the coroutine, so a second tap returns at the guard before
    // this load has even started.
    setOpeningRecentId(openingRecentId, shipmentId)
    setOpenRecentError(openRecentError, null)
    scope.launch {
        try {
            val detail = repository.shipment(shipmentId, true)
            val shipment = detail.value
            if (!detail.isSuccess || shipment == null) {
                // A failed result with no error text still shows a message. A successful result
                // whose value is null is treated as a failure too.
                setOpenRecentError(openRecentError, detail.error ?: "Could not load confirmation")
                return@launch
            }
            // Looks for the requested item first and falls back to the first item. With the
            // default preferredItemId of 0, the first item is used unless some item has id 0.
            val item = shipment.items.find { it.id == preferredItemId }
                ?: shipment.items.firstOrNull()
            // An empty item list shows an error and leaves any current receipt unchanged.
            if (item == null) {
                setOpenRecentError(openRecentError, "No package found in this shipment")
                return@launch
            }
            setReceipt(
                receipt,
                FastReceipt(
                    shipmentId = shipmentId,
                    customerName = customerName.ifBlank { shipment.shipment.customerName },
                    description = item.description,
                    cbm = item.cbm.takeIf { it > 0.0 },
                    serviceLabels = emptyList(),
                    categoryId = item.categoryId,
                    itemType = item.itemType.ifBlank { "general" },
                    detail = shipment,
                    highlightItemId = item.id
                )
            )
        } finally {
            // Runs on every exit path, including both early returns, a thrown error and
            // cancellation. Without it the guard would stay set and block every later open.
            setOpeningRecentId(openingRecentId, 0)
        }
    }
}

private fun getRecentLoading(recentLoading: MutableState<Boolean>): Boolean = recentLoading.value

private fun setRecentLoading(recentLoading: MutableState<Boolean>, value: Boolean) {
    recentLoading.value = value
}

private fun getRecentError(recentError: MutableState<Boolean>): Boolean = recentError.value

private fun setRecentError(recentError: MutableState<Boolean>, value: Boolean) {
    recentError.value = value
}

private fun getPrefetchedCustomers(
    prefetchedCustomers: MutableState<List<Customer>>
): List<Customer> =
    prefetchedCustomers.value

private fun setPrefetchedCustomers(
    prefetchedCustomers: MutableState<List<Customer>>,
    value: List<Customer>
) {
    prefetchedCustomers.value = value
}

fun emptyUnitAction() {}

fun leaveConfirmationAction(
    receipt: MutableState<FastReceipt?>,
    selectedQueueId: MutableState<String?>,
    queuedBonRequested: MutableState<Boolean>,
    queuedLabelRequested: MutableState<Boolean>,
    recentRefreshEpoch: MutableIntState
) {
    leaveConfirmation(
        receipt,
        selectedQueueId,
        queuedBonRequested,
        queuedLabelRequested,
        recentRefreshEpoch
    )
}

fun leaveAndBumpFormAction(
    receipt: MutableState<FastReceipt?>,
    selectedQueueId: MutableState<String?>,
    queuedBonRequested: MutableState<Boolean>,
    queuedLabelRequested: MutableState<Boolean>,
    recentRefreshEpoch: MutableIntState,
    formGeneration: MutableIntState,
    receiving: MutableState<Boolean>
) {
    leaveConfirmation(
        receipt,
        selectedQueueId,
        queuedBonRequested,
        queuedLabelRequested,
        recentRefreshEpoch
    )
    // Runs after the confirmation is cleared. The new generation value differs from every earlier
    // one, and receiving is turned back on.
    setFormGeneration(formGeneration, getFormGeneration(formGeneration) + 1)
    setReceiving(receiving, true)
}

fun hideUploadQueueAction(showUploadQueue: MutableState<Boolean>) {
    setShowUploadQueue(showUploadQueue, false)
}

fun openQueuedJobAction(
    showUploadQueue: MutableState<Boolean>,
    queuedBonRequested: MutableState<Boolean>,
    queuedLabelRequested: MutableState<Boolean>,
    queuedDetailError: MutableState<String?>,
    selectedQueueId: MutableState<String?>,
    job: QueuedReceiving
) {
    // Closes the upload queue first, then selects the job with fresh request flags.
    setShowUploadQueue(showUploadQueue, false)
    showQueuedConfirmation(
        queuedBonRequested,
        queuedLabelRequested,
        queuedDetailError,
        selectedQueueId,
        job.id
    )
}

fun retryJobAction(context: Context, job: QueuedReceiving) {
    FastReceivingOutbox.retry(context, job.id)
}

fun requestQueuedBonAction(queuedBonRequested: MutableState<Boolean>) {
    setQueuedBonRequested(queuedBonRequested, true)
}

fun requestQueuedLabelAction(queuedLabelRequested: MutableState<Boolean>) {
    setQueuedLabelRequested(queuedLabelRequested, true)
}

fun queuedRetryAction(
    queued: QueuedReceiving,
    context: Context,
    queuedDetailRetry: MutableIntState
) {
    // A completed job is not sent back to the outbox. Incrementing the counter gives it a new
    // value, so anything keyed on it sees a change and can react. Any other status re-queues the
    // job through the outbox.
    if (queued.status == "completed") {
        setQueuedDetailRetry(queuedDetailRetry, getQueuedDetailRetry(queuedDetailRetry) + 1)
    } else {
        FastReceivingOutbox.retry(context, queued.id)
    }
}

fun dismissConfirmationAction(
    receipt: MutableState<FastReceipt?>,
    selectedQueueId: MutableState<String?>,
    queuedBonRequested: MutableState<Boolean>,
    queuedLabelRequested: MutableState<Boolean>,
    recentRefreshEpoch: MutableIntState
) {
    leaveConfirmation(
        receipt,
        selectedQueueId,
        queuedBonRequested,
        queuedLabelRequested,
        recentRefreshEpoch
    )
}

fun dismissAndResetFormAction(
    receipt: MutableState<FastReceipt?>,
    selectedQueueId: MutableState<String?>,
    queuedBonRequested: MutableState<Boolean>,
    queuedLabelRequested: MutableState<Boolean>,
    recentRefreshEpoch: MutableIntState,
    formGeneration: MutableIntState,
    receiving: MutableState<Boolean>
) {
    leaveConfirmation(
        receipt,
        selectedQueueId,
        queuedBonRequested,
        queuedLabelRequested,
        recentRefreshEpoch
    )
    // Same order as leaveAndBumpFormAction: clear the confirmation first, then bump the generation
    // and turn receiving back on.
    setFormGeneration(formGeneration, getFormGeneration(formGeneration) + 1)
    setReceiving(receiving, true)
}
