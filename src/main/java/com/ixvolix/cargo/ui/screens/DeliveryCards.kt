/*
 * Renders two delivery-screen widgets: a verification card that shows scan progress against an
 * expected set, and a dropdown for choosing a storage location. The card keeps only the typed
 * entry in local state. Scanning, typed submissions and the main action all go out through caller
 * callbacks, and the caller supplies the expected and scanned sets. The top-level helpers repeat
 * the card's progress formula and its typed-entry update and submit-then-clear steps on a
 * MutableState. LocationPicker keeps only its open flag and reports the chosen location through
 * onSelected.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbYellow
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.StorageLocation

// Verification card: a header with the title, subtitle and scan count, a
// progress bar, a typed-entry row with its action buttons, and the main
// action button.
@Composable
internal fun VerificationCard(
    title: String,
    subtitle: String,
    expected: Set<String>,
    scanned: Set<String>,
    actionLabel: String,
    actionEnabled: Boolean,
    onAction: () -> Unit,
    onScan: () -> Unit,
    onType: (String) -> Unit,
) {
    // Held with remember rather than rememberSaveable, so the text resets when the card leaves the
    // composition.
    var typed by remember { mutableStateOf("") }
    Card {
        Column(modifier = Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Column(Modifier.weight(1f)) {
                    Text(title, fontWeight = FontWeight.Bold)
                    Text(subtitle, style = MaterialTheme.typography.bodySmall)
                }
                // Counts only set sizes: 3 scanned of 5 expected shows "3/5". Whether the scanned
                // items belong to expected is not checked here.
                Text("${scanned.size}/${expected.size}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
            // An empty expected set yields 0 instead of dividing by zero. With 3 of 4 scanned the
            // bar reads 0.75.
            LinearProgressIndicator(
                progress = {
                    if (expected.isEmpty()) 0f else scanned.size.toFloat() / expected.size
                },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    placeholder = { Text("AWB / shipment number") },
                )
                // Passes the current text before clearing it, so onType also receives an empty
                // string if nothing was typed.
                IconButton(onClick = { onType(typed); typed = "" }) { Icon(Icons.Outlined.Edit, null) }
                // Scanning is left entirely to the caller. Results come back only as a new scanned
                // set on the next recomposition.
                FilledIconButton(
                    onClick = onScan,
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = AmbBlack, contentColor = AmbYellow),
                ) { Icon(Icons.Outlined.QrCodeScanner, null) }
            }
            // Enablement comes from actionEnabled alone, not from the progress computed above.
            Button(
                onClick = onAction,
                enabled = actionEnabled,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = AmbYellow, contentColor = AmbBlack),
            ) { Text(actionLabel) }
        }
    }
}

/**
 * Same formula as the card's progress lambda. 2 scanned of 8 expected gives 0.25, and an empty
 * expected set gives 0.
 */
internal fun verificationCardProgress(expected: Set<*>, scanned: Set<*>): Float =
    if (expected.isEmpty()) 0f else scanned.size.toFloat() / expected.size

/**
 * Writing the state's value makes any composable reading it recompose.
 */
internal fun verificationCardTypedChanged(
    typed: MutableState<String>,
    text: String
) { typed.value = text }

internal fun verificationCardClear(
    onType: (String) -> Unit,
    typed: MutableState<String>
) {
    // Same order as the card's edit button: the callback sees the text before it is reset.
    onType(typed.value) ; typed.value = ""
}

/**
 * The RowScope receiver limits calls to row content, such as a Button body. Unlike the card's
 * plain label, it uses ExtraBold.
 */
@Composable
internal fun RowScope.verificationCardActionLabel(actionLabel: String) {
    Text(actionLabel, fontWeight = FontWeight.ExtraBold)
}


@Composable
internal fun LocationPicker(
    locations: List<StorageLocation>,
    selected: StorageLocation?,
    onSelected: (StorageLocation) -> Unit
) {
    // Set by the button and cleared either on dismissal or after a selection.
    var open by remember { mutableStateOf(false) }
    // Shown only when selected is null.
    val chooseStorage = stringResource(R.string.choose_storage)
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            // A blank label falls back to the non-blank zone / rack / level parts
            val text = selected?.let { location ->
                location.label.ifBlank {
                    listOf(location.zone, location.rack, location.level)
                        .filter { it.isNotBlank() }.joinToString(" / ")
                }
            } ?: chooseStorage
            Text(text, modifier = Modifier.weight(1f))
            Icon(Icons.Default.ArrowDropDown, null)
        }
        // Dismissing closes the menu without calling onSelected, so the selection stays unchanged.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // An empty locations list opens an empty menu. Picking an item reports it first, then
            // closes the menu.
            locations.forEach { location ->
                DropdownMenuItem(
                    text = {
                        Text(location.label.ifBlank {
                            // Same fallback as the button: zone "A", rack "" and level "3" show "A
                            // / 3". If all three parts are blank, the item shows empty text.
                            listOf(location.zone, location.rack, location.level)
                                .filter { it.isNotBlank() }.joinToString(" / ")
                        })
                    },
                    onClick = { onSelected(location); open = false }
                )
            }
        }
    }
}
