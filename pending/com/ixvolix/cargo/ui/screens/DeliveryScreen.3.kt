package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.Shipment

@Composable
fun destinationTabTitle(destinationTab: Int) {
    // Any tab other than 0, including negatives, shows the storage title.
    Text(stringResource(if (destinationTab == 0) R.string.current_shipment else R.string.storage))
}

@Composable
fun destinationTabIcon(destinationTab: Int) {
    Icon(
        if (destinationTab == 0) Icons.Filled.LocalShipping else Icons.Filled.Inventory2,
        contentDescription = null
    )
}

/**
 * Only the change of value matters. Each bump gives readers of the state a new value to react to,
 * and wrapping past Int.MAX_VALUE still changes it.
 */
fun refreshDeliveryList(refresh: MutableIntState) {
    refresh.intValue = refresh.intValue + 1
}

internal fun LazyListScope.deliveryItems(rows: List<Shipment>, nav: NavController, notAssigned: String, canFinance: Boolean, tab: MutableIntState) {
    // Keys come from shipment ids, so ids must be unique within rows; Compose rejects duplicate
    // keys in a lazy list.
    items(rows.size, key = { rows[it].id }) { i ->
        deliveryRowContent(rows, nav, notAssigned, canFinance, i)
    }
    // Empty-state message for the selected tab
    if (rows.isEmpty()) item {
        Text(
            stringResource(if (tab.intValue == 0) R.string.no_active_destination else R.string.no_storage_ready),
            Modifier.padding(20.dp)
        )
    }
}
