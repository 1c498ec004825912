package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.StorageLocation

/**
 * An empty expected set returns 0 instead of the NaN that 0/0 would give. Scanned items not in
 * expected still count, so the result can exceed 1; 3 scanned of 4 expected gives 0.75.
 */
internal fun verificationCardProgress(expected: Set<*>, scanned: Set<*>): Float =
    if (expected.isEmpty()) 0f else scanned.size.toFloat() / expected.size

internal fun verificationCardTypedChanged(
    typedDelegate: MutableState<String>,
    text: String
) { typedDelegate.value = text }

internal fun verificationCardClear(
    onType: (String) -> Unit,
    typedDelegate: MutableState<String>
) {
    // onType must read the typed text before it is cleared, or it would receive "".
    onType(typedDelegate.value) ; typedDelegate.value = ""
}

@Composable
internal fun RowScope.verificationCardActionLabel(actionLabel: String) {
    Text(actionLabel, fontWeight = FontWeight.ExtraBold)
}


@Composable
private fun LocationPicker(
    locations: List<StorageLocation>,
    selected: StorageLocation?,
    onSelected: (StorageLocation) -> Unit
) {
    var open by remember { mutableStateOf(false) }
    val chooseStorage = stringResource(R.string.choose_storage)
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            // A blank label falls back to the non-blank zone / rack / level parts
            val text = selected?.let { location ->
                location.label.ifBlank {
                    // When zone, rack and level are all blank too, this yields an empty string
                    // rather than null, so a selected location shows no text instead of the
                    // choose-storage label. Example: zone "A", rack "", level "2" gives "A / 2".
                    listOf(location.zone, location.rack, location.level)
                        .filter { it.isNotBlank() }.joinToString(" / ")
                }
            } ?: chooseStorage
            // The weight gives the text the leftover width, keeping the arrow icon at the end of
            // the button.
            Text(text, modifier = Modifier.weight(1f))
            Icon(Icons.Default.ArrowDropDown, null)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            locations.forEach { location ->
                DropdownMenuItem(
                    text = {
                        Text(location.label.ifBlank {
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
