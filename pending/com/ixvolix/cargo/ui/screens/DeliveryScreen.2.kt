package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.ui.theme.ambBlack
import com.ixvolix.cargo.ui.theme.ambMuted
import com.ixvolix.cargo.ui.theme.ambYellow
import com.ixvolix.cargo.ui.theme.ambYellowDark

// Accessors that read and write the screen's state holders.
private var MutableIntState.tab: Int
    get() = intValue
    set(value) { intValue = value }

private var MutableState<List<Shipment>>.shipments: List<Shipment>
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.loading: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.error: String
    get() = value
    set(value) { this.value = value }

/**
 * Only the change of this counter matters, not its value; each increment is a new value, so
 * anything reading it re-runs. Wrapping past Int.MAX_VALUE still changes it.
 */
private var MutableIntState.refresh: Int
    get() = intValue
    set(value) { intValue = value }

// Unknown statuses sort after all known ones.
private fun statusPriority(destinationPriority: Map<*, Int>, it: Shipment): Int = destinationPriority[it.operationalStatus] ?: 9
private fun shipmentNoKey(it: Shipment): String = it.shipmentNo

@Composable
private fun RefreshIconButton(
    refresh: MutableIntState
) = IconButton(onClick = { refresh.refresh++ }) { Icon(Icons.Default.Refresh, null) }

/**
 * As a ColumnScope extension, this can only be called from inside a Column.
 */
@Composable
private fun ColumnScope.ArrivalCardContent(
    canScan: Boolean,
    nav: NavController
) {
    Row(
        Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(
            modifier = Modifier.size(42.dp),
            shape = RoundedCornerShape(13.dp),
            color = ambBlack,
            contentColor = ambYellow
        ) {
            Box(contentAlignment = Alignment.Center) { Icon(Icons.Default.QrCodeScanner, null) }
        }
        Spacer(Modifier.width(11.dp))
        // weight(1f) takes the width left over after the icon and spacer, which pushes the scan
        // button to the end of the row.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(stringResource(R.string.arrival_workflow), color = ambBlack, fontWeight = FontWeight.ExtraBold)
            Text(stringResource(R.string.arrival_workflow_hint), color = ambMuted, style = MaterialTheme.typography.bodySmall)
        }
        // Without scan permission the card only shows text and offers no way into the scanner.
        if (canScan) {
            // "scan" must match a route in the navigation graph, or navigate throws.
            IconButton(
                onClick = { nav.navigate("scan") }
            ) { Icon(Icons.Default.QrCodeScanner, null, tint = ambYellowDark) }
        }
    }
}

@Composable
private fun DeliveryTabs(
    availableTabs: List<Int>,
    tab: MutableIntState
) {
    // One Tab per id, in list order. If the stored tab is not in availableTabs, no tab shows as
    // selected.
    availableTabs.forEach { destinationTab ->
        Tab(
            selected = tab.tab == destinationTab,
            onClick = { tab.tab = destinationTab },
            text = { deliveryTabContent1(destinationTab) },
            icon = { deliveryTabContent2(destinationTab) }
        )
    }
}
