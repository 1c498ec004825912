/*
 * Sends one package entry to the repository, converting the form's text states to numbers and the
 * category to its id, and writes upload progress into uploadPercent during the call. When the call
 * returns, busy is cleared and either onSaved or onError runs.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.ItemCategory
import java.io.File

internal suspend fun addPackagesSaveAction(
    repository: AmbCargoRepository,
    shipmentId: Int,
    itemRequestId: String,
    q: Int,
    l: Double,
    w: Double,
    h: Double,
    photos: SnapshotStateList<File>,
    itemType: String,
    onSaved: () -> Unit,
    onError: (String) -> Unit,
    unableAddItemText: String,
    description: MutableState<String>,
    weightKg: MutableState<String>,
    selectedCategory: MutableState<ItemCategory?>,
    notes: MutableState<String>,
    weightTonnes: MutableState<String>,
    carYear: MutableState<String>,
    carMake: MutableState<String>,
    carColor: MutableState<String>,
    uploadPercent: MutableIntState,
    busy: MutableState<Boolean>
) {
// Text that doesn't parse becomes zero: weightKg "" gives 0.0 and carYear "" gives 0. No selected
// category sends id 0. photos.toList() sends a copy of the current list.
val result = repository.addPhysicalItems(
    shipmentId = shipmentId,
    requestId = itemRequestId,
    description = description.value,
    quantity = q,
    lengthCm = l,
    widthCm = w,
    heightCm = h,
    weightKg = weightKg.value.toDoubleOrNull() ?: 0.0,
    categoryId = selectedCategory.value?.id ?: 0,
    conditionNotes = notes.value,
    photos = photos.toList(),
    itemType = itemType,
    weightTonnes = weightTonnes.value.toDoubleOrNull() ?: 0.0,
    carYear = carYear.value.toIntOrNull() ?: 0,
    carMake = carMake.value,
    carColor = carColor.value,
    onUploadProgress = { uploadPercent.intValue = it }
)
    busy.value = false
    // The repository's error text is preferred, and unableAddItemText is used only when that error
    // is null.
    if (result.isSuccess) onSaved() else onError(result.error ?: unableAddItemText)
}
