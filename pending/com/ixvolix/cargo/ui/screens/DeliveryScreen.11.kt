package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.ui.components.SmallField

// Item rows of the complete-delivery dialog: the scan input with its confirm and scanner buttons,
// and the receiver and ID fields.

// Typed code field; the confirm button accepts the typed code and clears the field,
// the filled button opens the scanner.
@Composable
private fun LazyItemScope.scanInputRow(expected: Set<String>, onError: (String) -> Unit, codeNotInShipmentTemplate: String, shipment: Shipment, typedState: MutableState<String>, scannedState: MutableState<Set<String>>, scannerState: MutableState<Boolean>) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the field whatever width the two fixed-size buttons leave in the row.
        OutlinedTextField(
            value = typed(typedState),
            onValueChange = { setTyped(typedState, it) },
            modifier = Modifier.weight(1f),
            placeholder = { Text("Barcode") },
            singleLine = true,
        )
        // The typed code is read and passed to accept before the field is cleared. Swapping these
        // two steps would hand accept an empty string.
        IconButton(
            onClick = {
                accept(expected, onError, codeNotInShipmentTemplate, shipment, scannedState, typed(typedState))
                setTyped(typedState, "")
            },
        ) {
            Icon(Icons.Default.Check, contentDescription = null)
        }
        // This row only ever sets the scanner flag to true. Nothing here sets it back to false.
        FilledIconButton(
            onClick = { setScanner(scannerState, true) },
        ) {
            Icon(Icons.Default.Search, contentDescription = null)
        }
    }
}

/**
 * Emits the receiver field and the ID row as two separate children with no wrapping container, so
 * the caller's item layout decides how they stack.
 */
@Composable
private fun LazyItemScope.receiverAndIdRow(receiverState: MutableState<String>, idTypeState: MutableState<String>, idNumberState: MutableState<String>) {
    SmallField(
        value = receiver(receiverState),
        onValueChange = { setReceiver(receiverState, it) },
        label = stringResource(R.string.receiver_full_name),
        modifier = Modifier.fillMaxWidth(),
    )
    // Equal weights split the row evenly between ID type and ID number.
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SmallField(
            value = idType(idTypeState),
            onValueChange = { setIdType(idTypeState, it) },
            label = stringResource(R.string.id_type),
            modifier = Modifier.weight(1f),
        )
        SmallField(
            value = idNumber(idNumberState),
            onValueChange = { setIdNumber(idNumberState, it) },
            label = stringResource(R.string.id_number),
            modifier = Modifier.weight(1f),
        )
    }
}
