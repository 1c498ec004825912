package com.ixvolix.cargo.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.core.StorageLocation

import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.storageCard(
    detail: com.ixvolix.cargo.core.ShipmentDetail,
    chooseStorageText: String,
    scope: kotlinx.coroutines.CoroutineScope,
    repository: AmbCargoRepository,
    locations: MutableState<List<StorageLocation>>,
    selectedLocation: MutableState<StorageLocation?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    refresh: androidx.compose.runtime.MutableIntState,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Text(stringResource(R.string.storage_placement), fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.normal_pickup_req), style = MaterialTheme.typography.bodySmall)
            LocationPicker(
                locationsValue(locations),
                selectedLocationValue(selectedLocation),
                remember { { setSelectedLocation(selectedLocation, it) } },
            )
            // Packages that are neither in storage nor delivered yet
            val unstored = detail.items.filter { it.status != "in_storage" && it.status != "delivered" }
            Button(
                onClick = remember(chooseStorageText, scope, unstored, repository) {
                    onClick@{
                        // With no location chosen, the prompt text is shown as the error and
                        // nothing is launched, so busy stays false.
                        val location = selectedLocationValue(selectedLocation) ?: return@onClick setError(
                            error,
                            chooseStorageText,
                        )
                        // Set before launching so the button disables at once and a second tap
                        // cannot start a parallel batch.
                        setBusy(busy, true)
                        scope.launch {
                            // Packages are stored one by one. If one call fails, those already
                            // stored stay stored, the rest are skipped and refresh is not bumped.
                            runCatching {
                                unstored.forEach {
                                    repository.storePackage(it.id, location.id, null, "arrived")
                                }
                            }.onSuccess {
                                setError(error, null)
                                // Bumping the counter makes observers reload the shipment, which
                                // empties the unstored list.
                                refresh.intValue++
                            }.onFailure { setError(error, it.message) }
                            // Reached after success and failure alike, so the button always
                            // re-enables.
                            setBusy(busy, false)
                        }
                    }
                },
                enabled = selectedLocationValue(selectedLocation) != null && unstored.isNotEmpty() && !isBusy(busy),
            ) {
                Icon(Icons.Default.Inventory2, contentDescription = null)
                Spacer(Modifier.width(5.dp))
                Text(stringResource(R.string.store_n_packages, unstored.size))
            }
            // The store button is disabled in this case too.
            if (unstored.isEmpty()) {
                Text(
                    stringResource(R.string.all_packages_stored),
                    color = MaterialTheme.colorScheme.secondary,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

private val com.ixvolix.cargo.core.ShipmentItem.key: Any get() = id

@Composable
private fun LazyItemScope.scanCard(context: Context, lookup: com.ixvolix.cargo.core.ScanLookup, session: SessionStore) {
    Card(Modifier.fillMaxWidth()) {
        scanCardContent(context, lookup, session)
    }
}
