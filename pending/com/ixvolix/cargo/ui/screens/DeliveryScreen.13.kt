package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixvolix.cargo.R
import com.ixvolix.cargo.ui.components.SmallField

// List content of the complete-delivery dialog: the direct handover checkbox, the
// override-missing checkbox with its reason field, and the delivery notes field.
@Composable
private fun CompleteDeliveryDialogFields(
    directDelegate: MutableState<Boolean>,
    overrideMissingDelegate: MutableState<Boolean>,
    missingReasonDelegate: MutableState<String>,
    notesDelegate: MutableState<String>
) {
    // All values live in caller-owned MutableStates, so input is kept when a lazy item scrolls out
    // and is disposed.
    LazyColumn {
        item {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = directDelegate.value,
                    onCheckedChange = { directDelegate.value = it })
                Text(stringResource(R.string.manager_direct_handover_no_storage))
            }
        }
        // The reason field appears only while the override is checked.
        item {
            // The 5dp gap applies only between children, so it appears just while the reason field
            // is shown.
            Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = overrideMissingDelegate.value,
                        onCheckedChange = { overrideMissingDelegate.value = it }
                    )
                    Text(stringResource(R.string.manager_override_missing))
                }
                // Unchecking only hides the field and does not clear missingReasonDelegate, so
                // checking it again shows the earlier reason.
                if (overrideMissingDelegate.value) {
                    SmallField(missingReasonDelegate.value, { missingReasonDelegate.value = it }, stringResource(R.string.required_override_reason), Modifier.fillMaxWidth(), false)
                }
            }
        }
        item {
            // Unlike the reason field, the notes field is always shown.
            SmallField(notesDelegate.value, { notesDelegate.value = it }, stringResource(R.string.delivery_notes), Modifier.fillMaxWidth(), false)
        }
    }
}
