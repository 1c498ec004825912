package com.ixvolix.cargo.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvolix.cargo.core.Customer
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.theme.ambWhite
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val CameraPermissionMessage = "Camera permission is required to take photos. You can still use Gallery."

private fun readName(nameState: MutableState<String>): String = nameState.value

private fun writeName(nameState: MutableState<String>, value: String) {
    nameState.value = value
}

private fun readNameCursorEndRequest(cursorEndRequestState: MutableIntState): Int = cursorEndRequestState.intValue

private fun writeNameCursorEndRequest(cursorEndRequestState: MutableIntState, value: Int) {
    cursorEndRequestState.intValue = value
}

internal fun readPhone(phoneState: MutableState<String>): String = phoneState.value

private fun writePhone(phoneState: MutableState<String>, value: String) {
    phoneState.value = value
}

private fun readDescription(descriptionState: MutableState<String>): String = descriptionState.value

private fun writeDescription(descriptionState: MutableState<String>, value: String) {
    descriptionState.value = value
}

private fun readCbmText(cbmTextState: MutableState<String>): String = cbmTextState.value

private fun writeCbmText(cbmTextState: MutableState<String>, value: String) {
    cbmTextState.value = value
}

private fun readImportingPhotos(importingPhotosState: MutableState<Boolean>): Boolean = importingPhotosState.value

internal fun writeImportingPhotos(importingPhotosState: MutableState<Boolean>, value: Boolean) {
    importingPhotosState.value = value
}

private fun readSelectedCustomer(selectedCustomerState: MutableState<Customer?>): Customer? = selectedCustomerState.value

private fun writeSelectedCustomer(selectedCustomerState: MutableState<Customer?>, value: Customer?) {
    selectedCustomerState.value = value
}

private fun readCustomerCache(customerCacheState: MutableState<List<Customer>>): List<Customer> = customerCacheState.value

private fun writeCustomerCache(customerCacheState: MutableState<List<Customer>>, value: List<Customer>) {
    customerCacheState.value = value
}

private fun readShowSuggestions(showSuggestionsState: MutableState<Boolean>): Boolean = showSuggestionsState.value

private fun writeShowSuggestions(showSuggestionsState: MutableState<Boolean>, value: Boolean) {
    showSuggestionsState.value = value
}

internal fun readAllowNewSameName(allowNewSameNameState: MutableState<Boolean>): Boolean = allowNewSameNameState.value

private fun writeAllowNewSameName(allowNewSameNameState: MutableState<Boolean>, value: Boolean) {
    allowNewSameNameState.value = value
}

private fun readCategoryId(categoryIdState: MutableIntState): Int = categoryIdState.intValue

private fun writeCategoryId(categoryIdState: MutableIntState, value: Int) {
    categoryIdState.intValue = value
}

private fun readSelectedItemType(selectedItemTypeState: MutableState<String>): String = selectedItemTypeState.value

private fun writeSelectedItemType(selectedItemTypeState: MutableState<String>, value: String) {
    selectedItemTypeState.value = value
}

private fun readWorking(workingState: MutableState<Boolean>): Boolean = workingState.value

internal fun writeWorking(workingState: MutableState<Boolean>, value: Boolean) {
    workingState.value = value
}

private fun readError(errorState: MutableState<String?>): String? = errorState.value

internal fun writeError(errorState: MutableState<String?>, value: String?) {
    errorState.value = value
}

private fun readCameraOpen(cameraOpenState: MutableState<Boolean>): Boolean = cameraOpenState.value

internal fun writeCameraOpen(cameraOpenState: MutableState<Boolean>, value: Boolean) {
    cameraOpenState.value = value
}

internal fun onCameraPermissionResult(
    pictures: MutableList<File>,
    errorState: MutableState<String?>,
    cameraOpenState: MutableState<Boolean>,
    granted: Boolean,
) {
    // Opening the camera is refused once two photos are held. A granted permission with no free
    // slot does nothing: the error is not cleared and the camera stays closed.
    if (granted && pictures.size < 2) {
        writeError(errorState, null)
        writeCameraOpen(cameraOpenState, true)
    } else if (!granted) {
        // A denial only sets the message. Gallery import stays available.
        writeError(errorState, CameraPermissionMessage)
    }
}

internal fun onGalleryResult(
    pictures: MutableList<File>,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    importingPhotosState: MutableState<Boolean>,
    context: Context,
    cameraOpenState: MutableState<Boolean>,
    selectedUris: List<Uri>,
) {
    // An empty list, as when the picker is closed without a choice, leaves every state untouched.
    if (selectedUris.isEmpty()) return

    // The limit of 2 photos is also checked in onCameraPermissionResult and onCameraPhotoTaken, so
    // all three must change together.
    val remainingSlots = 2 - pictures.size
    if (remainingSlots <= 0) {
        writeError(errorState, "Maximum 2 photos per receiving.")
    } else {
        // Only as many distinct images as there are free slots get imported.
        val distinctUris = selectedUris.distinct()
        // Any extra images are dropped without an error here. For example, with 1 photo held and 3
        // distinct images picked, only the first is taken.
        val imageUris = distinctUris.take(remainingSlots)
        // The flag is raised before the coroutine starts, so it is already set while the import
        // runs.
        writeImportingPhotos(importingPhotosState, true)
        scope.launch {
            // Both the full distinct list and the trimmed list are passed, along with the slot
            // count.
            importGalleryPhotos(
                distinctUris,
                remainingSlots,
                imageUris,
                context,
                pictures,
                errorState,
                cameraOpenState,
                importingPhotosState,
            )
        }
    }
}

internal fun onCameraPhotoTaken(
    pictures: MutableList<File>,
    errorState: MutableState<String?>,
    cameraOpenState: MutableState<Boolean>,
    file: File,
) {
    // Photos taken with the camera go through the same 2-photo limit as gallery imports.
    if (pictures.size < 2) {
        pictures.add(file)
        writeError(errorState, null)
        // The camera closes only after a photo is accepted.
        writeCameraOpen(cameraOpenState, false)
    } else {
        // When no slot is free, the camera is left open and the error is shown.
        writeError(errorState, "Maximum 2 photos per receiving.")
        // A rejected capture is deleted, so no file is kept that the list does not hold.
        file.delete()
    }
}

internal fun launchGallery(gallery: ManagedActivityResultLauncher<String, List<Uri>>) {
    // The MIME filter limits the picker to images. The launcher returns a list of Uris, which can
    // be empty.
    gallery.launch("image/*")
}

private fun onPhotoRemoved(pictures: MutableList<File>, file: File) {
    // The file is matched by equality, and only the first match is removed.
    pictures.remove(file)
}

private fun onCameraDismissed(cameraOpenState: MutableState<Boolean>) {
    writeCameraOpen(cameraOpenState, false)
}

private fun onErrorChanged(errorState: MutableState<String?>, value: String?) {
    writeError(errorState, value)
}

private fun onCloseRequested(onDismiss: () -> Unit, workingState: MutableState<Boolean>) {
    // Close requests are ignored while working is true, so the dialog stays open until the
    // operation finishes.
    if (!readWorking(workingState)) onDismiss()
}

@Composable
private fun fastReceivingFormBody(
    onDismiss: () -> Unit,
    workingState: MutableState<Boolean>,
    fieldsLocked: Boolean,
    suggestions: List<Customer>,
    nameState: MutableState<String>,
    nameCursorEndRequestState: MutableIntState,
    selectedCustomerState: MutableState<Customer?>,
    phoneState: MutableState<String>,
    allowNewSameNameState: MutableState<Boolean>,
    showSuggestionsState: MutableState<Boolean>,
    cbmValid: Boolean,
    cbmTextState: MutableState<String>,
    descriptionState: MutableState<String>,
    selectedItemTypeState: MutableState<String>,
    pictures: MutableList<File>,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    errorState: MutableState<String?>,
    cameraOpenState: MutableState<Boolean>,
    scope: CoroutineScope,
    session: SessionStore,
    parsedCbm: Double?,
    onQueued: (String) -> Unit,
    importingPhotosState: MutableState<Boolean>,
    categoryIdState: MutableIntState,
) {
    // The dialog uses 94% of the available width and also reads the height constraint.
    BoxWithConstraints(Modifier.fillMaxWidth(0.94f)) {
        // The card takes at most 94% of the available height, capped at 510dp.
        val dialogMaxHeight = minOf(maxHeight * 0.94f, 510.dp)
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = dialogMaxHeight),
            shape = RoundedCornerShape(17.dp),
            colors = CardDefaults.cardColors(containerColor = ambWhite),
        ) {
            // The card content gets every state holder directly, not copied values, so its writes
            // show up in this screen's state.
            fastReceivingFormCardContent(
                onDismiss = onDismiss,
                workingState = workingState,
                fieldsLocked = fieldsLocked,
                suggestions = suggestions,
                nameState = nameState,
                nameCursorEndRequestState = nameCursorEndRequestState,
                selectedCustomerState = selectedCustomerState,
                phoneState = phoneState,
                allowNewSameNameState = allowNewSameNameState,
                showSuggestionsState = showSuggestionsState,
                cbmValid = cbmValid,
                cbmTextState = cbmTextState,
                descriptionState = descriptionState,
                selectedItemTypeState = selectedItemTypeState,
                pictures = pictures,
                context = context,
                permission = permission,
                errorState = errorState,
                cameraOpenState = cameraOpenState,
                scope = scope,
                session = session,
                parsedCbm = parsedCbm,
                onQueued = onQueued,
                importingPhotosState = importingPhotosState,
                categoryIdState = categoryIdState,
            )
        }
    }
}
