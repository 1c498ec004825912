/*
 * Saves a fast receiving to the on-device outbox, asks the outbox to schedule the new entry, and
 * hands the queued entry to the caller. An exception from staging becomes the text in error.
 * saving is cleared whether or not staging succeeds.
 */
package com.ixvolix.cargo.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixvolix.cargo.core.FastReceivingOutbox
import com.ixvolix.cargo.core.QueuedReceiving
import com.ixvolix.cargo.core.SessionStore
import java.io.File

internal suspend fun stageFastReceiving(
    context: Context,
    session: SessionStore,
    name: String,
    phone: MutableState<String>,
    description: String,
    itemType: String,
    categoryId: Int,
    cbm: Double?,
    customerId: Int,
    allowNewSameName: MutableState<Boolean>,
    images: List<File>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
    onQueued: (QueuedReceiving) -> Unit,
) {
    try {
        // The phone is trimmed here, so spaces around the typed number are not staged.
        val queued = FastReceivingOutbox.stage(
            context = context,
            session = session,
            name = name,
            phone = phone.value.trim(),
            description = description,
            itemType = itemType,
            categoryId = categoryId,
            cbm = cbm,
            selectedCustomerId = customerId,
            allowNewSameName = allowNewSameName.value,
            sourcePhotos = images,
        )
        // A failure to schedule is swallowed, so the entry still counts as queued and onQueued
        // still runs.
        runCatching { FastReceivingOutbox.schedule(context, queued.id) }
        onQueued(queued)
    } catch (exception: Exception) {
        error.value = exception.message ?: "Could not save this receiving on the device"
    } finally {
        saving.value = false
    }
}
