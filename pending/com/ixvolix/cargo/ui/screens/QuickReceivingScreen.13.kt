package com.ixvolix.cargo.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.theme.ambBlack
import com.ixvolix.cargo.ui.theme.ambOutline
import com.ixvolix.cargo.ui.theme.ambYellow

@Composable
private fun FastReceivingForm(
    session: SessionStore,
    onDismiss: () -> Unit,
    onQueued: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val fieldsLocked = false
    // This flag is true while a submit is running. It disables closing, cancelling and submitting.
    val working = remember { mutableStateOf(false) }
    val importingPhotos = remember { mutableStateOf(false) }

    val name = remember { mutableStateOf("") }
    val nameCursorEndRequest = remember { mutableIntStateOf(1) }
    val phone = remember { mutableStateOf("") }
    val cbmText = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val pictures = remember { mutableStateListOf<Uri>() }
    val categoryId = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val cameraOpen = remember { mutableStateOf(false) }
    val selectedCustomer = remember { mutableStateOf<CustomerRecord?>(null) }
    val showSuggestions = remember { mutableStateOf(false) }
    val allowNewSameName = remember { mutableStateOf(false) }
    val selectedItemType = remember { mutableStateOf<PackageTypeOption?>(null) }
    val suggestions = emptyList<CustomerRecord>()
    // A blank CBM is allowed; otherwise it has to parse as a number.
    val parsedCbm = cbmText.value.trim().toDoubleOrNull()
    val cbmValid = cbmText.value.isBlank() || parsedCbm != null

    // Permission result: granting it opens the camera, and refusing it shows the message in the
    // error line at the bottom of the form.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraOpen.value = true else error.value = "Camera permission is required"
    }

    // While a submit is running, the dialog cannot be closed by back press, an outside tap, or a
    // dismiss request. The platform default width is turned off so the card below can size itself
    // against the full window.
    Dialog(
        onDismissRequest = { if (!working.value) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !working.value,
            dismissOnClickOutside = !working.value,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        )
    ) {
        // Dims the screen behind the card. The constraints supply maxHeight, which caps the card's
        // height.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.42f))
                .padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The card is 92% of the padded width, capped at 410dp. For example, a 360dp window
            // minus 16dp of padding gives about 316dp. Its height is capped at the space
            // available, so it never grows past the window.
            Card(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .widthIn(max = 410.dp)
                    .heightIn(max = maxHeight),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, ambOutline),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Title row: icon, title and close button.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(43.dp)
                            .padding(start = 14.dp, end = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Icon(
                            Icons.Default.Inventory2,
                            contentDescription = null,
                            modifier = Modifier.size(19.dp),
                            tint = ambBlack
                        )
                        Spacer(Modifier.width(7.dp))
                        Text(
                            text = "NEW RECEIVING",
                            modifier = Modifier.weight(1f),
                            color = ambBlack,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Black
                        )
                        // The close button is disabled while a submit is running, matching the
                        // dialog's dismiss rules.
                        IconButton(
                            onClick = onDismiss,
                            enabled = !working.value,
                            modifier = Modifier.size(36.dp)
                        ) {
                            Icon(Icons.Default.Close, contentDescription = null)
                        }
                    }
                    HorizontalDivider(color = ambOutline)

                    // The weight gives the form body whatever height is left between the title row
                    // and the button row. Only this part scrolls, so CANCEL and the submit button
                    // stay on screen even when the card is capped by the window height.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 12.dp, vertical = 5.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                            // Below 300dp of width, the name fields are laid out without the
                            // surrounding Row and in their non-compact form.
                            val splitNameAndPhone = maxWidth >= 300.dp
                            if (splitNameAndPhone) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    nameFieldsContent(
                                        fieldsLocked = fieldsLocked,
                                        suggestions = suggestions,
                                        name = name,
                                        nameCursorEndRequest = nameCursorEndRequest,
                                        selectedCustomer = selectedCustomer,
                                        phone = phone,
                                        allowNewSameName = allowNewSameName,
                                        showSuggestions = showSuggestions,
                                        compact = true,
                                    )
                                }
                            } else {
                                nameFieldsContent(
                                    fieldsLocked = fieldsLocked,
                                    suggestions = suggestions,
                                    name = name,
                                    nameCursorEndRequest = nameCursorEndRequest,
                                    selectedCustomer = selectedCustomer,
                                    phone = phone,
                                    allowNewSameName = allowNewSameName,
                                    showSuggestions = showSuggestions,
                                    compact = false,
                                )
                            }
                        }

                        // Phone and CBM share one row in a 1.12 to 0.88 ratio, which is 56% and
                        // 44% of the width after the 7dp gap.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            CompactReceivingField(
                                value = phone.value,
                                onValueChange = { nextPhone ->
                                    phone.value = nextPhone
                                },
                                label = "Phone *",
                                modifier = Modifier.weight(1.12f),
                                enabled = !fieldsLocked,
                                icon = Icons.Default.Phone,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                                fontWeight = FontWeight.Bold
                            )

                            // This field is marked as an error only when its text is not blank and
                            // does not parse as a number after trimming. For example, "1.2.3" is
                            // flagged, while "" and " 2.5 " are accepted.
                            CompactReceivingField(
                                value = cbmText.value,
                                onValueChange = { nextCbm ->
                                    cbmText.value = nextCbm
                                },
                                label = "CBM (optional)",
                                modifier = Modifier.weight(0.88f),
                                enabled = !fieldsLocked,
                                isError = !cbmValid,
                                icon = Icons.Default.Straighten,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Next),
                                fontWeight = FontWeight.Bold
                            )
                        }

                        // The description is shown read-only, so it cannot be typed into here,
                        // even though its keyboard options ask for sentence capitalization.
                        CompactReceivingField(
                            value = description.value,
                            onValueChange = { nextDescription ->
                                description.value = nextDescription
                            },
                            label = "Package description",
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !fieldsLocked,
                            icon = Icons.Default.Inventory2,
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done),
                            readOnly = true
                        )

                        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                            // The photo section switches to its compact form when less than 330dp
                            // of width is available.
                            photoSection(
                                fieldsLocked = fieldsLocked,
                                selectedItemType = selectedItemType,
                                pictures = pictures,
                                context = context,
                                permission = permission,
                                error = error,
                                cameraOpen = cameraOpen,
                                compact = maxWidth < 330.dp,
                            )
                        }

                        // At most one message is shown, below the fields, whenever an error is
                        // set.
                        error.value?.let { errorMessage ->
                            Text(
                                text = errorMessage,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }

                    HorizontalDivider(color = ambOutline)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Cancel follows the same rule as the close button, so nothing can close
                        // the form mid-submit.
                        OutlinedButton(
                            onClick = onDismiss,
                            modifier = Modifier
                                .weight(0.76f)
                                .height(42.dp),
                            enabled = !working.value,
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                        ) { Text("CANCEL") }
                        Button(
                            onClick = remember(cbmValid, scope, context, session, parsedCbm, onQueued) {
                                {
                                    // The state holders are passed, not their current values, so
                                    // the fields are read at the moment of the click rather than
                                    // when the lambda was built.
                                    submitAction(
                                        cbmValid = cbmValid,
                                        pictures = pictures,
                                        scope = scope,
                                        name = name,
                                        phone = phone,
                                        error = error,
                                        working = working,
                                        selectedCustomer = selectedCustomer,
                                        selectedItemType = selectedItemType,
                                        description = description,
                                        categoryId = categoryId,
                                        context = context,
                                        session = session,
                                        parsedCbm = parsedCbm,
                                        onQueued = onQueued,
                                        allowNewSameName = allowNewSameName,
                                    )
                                }
                            },
                            modifier = Modifier
                                .weight(1.5f)
                                .height(42.dp),
                            enabled = !working.value && !importingPhotos.value,
                            colors = ButtonDefaults.buttonColors(containerColor = ambYellow, contentColor = ambBlack)
                        ) {
                            buttonLabel(working)
                        }

                    }
                }
            }
        }
    }
}
