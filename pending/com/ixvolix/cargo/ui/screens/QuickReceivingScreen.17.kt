package com.ixvolix.cargo.ui.screens

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import com.ixvolix.cargo.core.Customer
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.theme.AmbBlack
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun selectItemType(type: String, selectedItemType: MutableState<String>) {
    selectedItemType.value = type
}

fun requestCameraOrOpen(context: Context, permission: ManagedActivityResultLauncher<String, Boolean>, error: MutableState<String?>, cameraOpen: MutableState<Boolean>) {
    val granted = ContextCompat.checkSelfPermission(
        context, Manifest.permission.CAMERA,
    ) == PermissionChecker.PERMISSION_GRANTED
    if (granted) {
        error.value = null
        cameraOpen.value = true
    } else {
        // Without permission the camera is not opened here; only the permission request is
        // started.
        permission.launch(Manifest.permission.CAMERA)
    }
}

fun removePicture(pictures: SnapshotStateList<File>, file: File) {
    pictures.remove(file)
}

fun submitFastReceiving(cbmValid: Boolean, pictures: SnapshotStateList<File>, scope: CoroutineScope, nameState: MutableState<String>, phoneState: MutableState<String>, errorState: MutableState<String?>, workingState: MutableState<Boolean>, selectedCustomerState: MutableState<Customer?>, selectedItemTypeState: MutableState<String>, descriptionState: MutableState<String>, categoryIdState: MutableIntState, context: Context, session: SessionStore, parsedCbm: Double?, onQueued: (String) -> Unit, allowNewSameNameState: MutableState<Boolean>) {
    // Collapse runs of whitespace so the same customer name always matches
    val cleanName = nameState.value.trim().replace(Regex("\\s+"), " ")
    // Validation runs before workingState is set, so invalid input never shows the spinner or
    // starts a coroutine.
    if (
        cleanName.isBlank() ||
        phoneState.value.isBlank() ||
        !cbmValid
    ) {
        // When both checks fail, the CBM message wins over the name and phone message.
        errorState.value = if (!cbmValid) "CBM must be positive if supplied." else "Enter name and phone."
        return
    }
    // Nothing here sets workingState back to false; it is passed to submitQuickReceiving with
    // errorState.
    workingState.value = true
    errorState.value = null
    // Copy the photo list and every field before launching, so edits made while the submit runs
    // don't change what is sent.
    val photoSnapshot = pictures.toList()
    // With no customer selected, 0 is passed as the customer id.
    val chosenCustomer = selectedCustomerState.value?.id ?: 0
    val currentType = selectedItemTypeState.value
    val currentDescription = descriptionState.value.trim()
    val currentCategory = categoryIdState.intValue
    scope.launch {
        submitQuickReceiving(context, session, cleanName, currentDescription, currentType, currentCategory,
            parsedCbm, chosenCustomer, photoSnapshot, onQueued, phoneState,
            allowNewSameNameState, errorState, workingState)
    }
}

@Composable
fun RowScope.submitButtonContent(workingState: MutableState<Boolean>) {
    if (workingState.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = AmbBlack,
            strokeWidth = 2.dp,
        )
    } else {
        Icon(Icons.Default.Check, contentDescription = null)
    }
    // The gap follows both the spinner and the icon, so the label keeps its position in either
    // state.
    Spacer(Modifier.width(6.dp))
    Text(
        if (workingState.value) "Saving..." else "OK \u00b7 SUBMIT",
        fontWeight = FontWeight.ExtraBold,
    )
}
