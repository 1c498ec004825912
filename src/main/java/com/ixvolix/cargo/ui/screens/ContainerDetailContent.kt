/*
 * Renders one shipment inside a container view as a collapsible card. The header shows the
 * shipment number, the parties, the CBM and a loading-status pill; when the card is expanded, a
 * list of its packages follows, each marked scanned or pending. The six-argument overload draws
 * the header and calls the four-argument overload for the body only while expanded is true.
 * Expansion is held in a MutableIntState owned by the caller; a tap writes either this shipment's
 * id or -1. Verified counts come from the caller, while each package pill is worked out here from
 * that item's status.
 */
package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem
import com.ixvolix.cargo.ui.theme.AmbNavy


/**
 * Body of an expanded card: a count line, then one clickable row per package.
 */
@Composable
fun ContainerDetailContent(shipItems: List<ShipmentItem>, verified: Int, nav: NavController, ship: Shipment) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 7.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Item count
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.container_ui_items_count, shipItems.size),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            // The scanned figure is the caller's verified count as given; the per-row pills below
            // take their state separately through isScannedPackage.
            Text(
                text = stringResource(R.string.container_ui_scanned_count, verified, shipItems.size),
                fontSize = 10.sp,
                color = Color.DarkGray
            )
        }

        // Item list
        if (shipItems.isEmpty()) {
            // With no items only this message appears, since the loop below draws nothing, and the
            // header above still reads a count of 0.
            Text(
                stringResource(R.string.container_ui_no_packages),
                fontSize = 11.sp,
                color = Color.Gray
            )
        }
        // Dividers go only between rows because of idx > 0, so three items get two dividers and a
        // single item gets none.
        shipItems.forEachIndexed { idx, item ->
            if (idx > 0) HorizontalDivider(color = Color(0xFFE5E7EB))
            // Each loop slot remembers its own action, rebuilt only when nav or ship changes. All
            // of them capture the same pair, so every item row navigates to "shipment/<ship.id>"
            // and no row has an item-specific route.
            val openShipment = remember(nav, ship) { OpenShipmentAction(nav, ship) }
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = openShipment)
                    .padding(vertical = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.Inventory2,
                    null,
                    Modifier.size(18.dp),
                    tint = AmbNavy
                )
                Spacer(Modifier.width(7.dp))
                // weight(1f) gives the text column all width left after the icon, quantity and
                // pill, which pushes those to the row's right edge.
                Column(modifier = Modifier.weight(1f)) {
                    // A blank or whitespace-only itemCode falls back to the barcode. No overflow
                    // is set, so a long code is clipped at one line rather than ellipsized.
                    Text(
                        item.itemCode.ifBlank { item.barcode },
                        fontWeight = FontWeight.Bold,
                        fontSize = 11.sp,
                        lineHeight = 13.sp,
                        maxLines = 1
                    )
                    Text(
                        text = item.description.ifBlank { item.itemType },
                        fontSize = 10.sp,
                        color = Color.Gray,
                        lineHeight = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(
                    stringResource(R.string.container_ui_qty, item.quantity),
                    fontSize = 10.sp,
                    color = Color.DarkGray
                )
                Spacer(Modifier.width(5.dp))
                // The status is lowercased before the set lookup, so "Loaded" counts as scanned,
                // while "pending" or an empty status does not.
                val isScanned = isScannedPackage(item)
                // RoundedCornerShape(50) means 50 percent corners, giving a full pill: green
                // background when scanned, amber otherwise.
                Surface(
                    color = if (isScanned) Color(0xFFDCF5E5) else Color(0xFFFFF4D9),
                    shape = RoundedCornerShape(50)
                ) {
                    ContainerScannedLabel(scanned = isScanned)
                }
            }
        }
    }
}

/**
 * rowClick is remembered with expanded among its keys, so the lambda is rebuilt whenever expanded
 * flips and always writes the opposite of the value currently shown. Example: collapsed card with
 * id 7 sets the state to 7; tapping it again while expanded sets -1.
 */
@Composable
fun ContainerDetailContent(expandedShipment: MutableIntState, expanded: Boolean, ship: Shipment, shipItems: List<ShipmentItem>, verified: Int, nav: NavController) {
    // Tapping the header row toggles this shipment's expanded state
    val rowClick = remember(
        expandedShipment,
        expanded,
        ship,
    ) { fun() { expandedShipment.intValue = if (expanded) -1 else ship.id } }
    // The header holds a tinted icon tile, a weighted text column and then the loading pill and
    // chevron. The text column shows the shipment number, the customer name (or the sender name if
    // that is blank) with an arrow to the receiver, and the CBM through fmtCbm, e.g. 12.5 gives
    // "12.500 CBM" in a dot-decimal locale. allVerified requires at least one item, so an empty
    // shipment with verified 0 shows pending rather than loaded. When expanded, the item list sits
    // below on a CargoPale surface.
    Column(modifier = Modifier.padding(8.dp, 7.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = { Row(modifier = Modifier.fillMaxWidth().clickable(onClick = rowClick), verticalAlignment = Alignment.CenterVertically, content = { Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFE9F0FF), content = { shipmentLeadingIcon() }); Spacer(modifier = Modifier.width(8.dp)); Column(modifier = Modifier.weight(1.0f), verticalArrangement = Arrangement.spacedBy(0.dp), horizontalAlignment = Alignment.Start, content = { Text(text = ship.shipmentNo, fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 15.sp, maxLines = 1); Text(text = "${if (ship.customerName.isBlank()) ship.senderName else ship.customerName} → ${ship.receiverName}", color = Color.Gray, fontSize = 11.sp, lineHeight = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1); Text(text = "${fmtCbm(ship.totalCbm)} CBM", color = Color(0xFF8F7B08), fontSize = 11.sp, fontWeight = FontWeight.Bold, lineHeight = 13.sp) }); val allVerified = shipItems.isNotEmpty() && verified == shipItems.size; Surface(shape = RoundedCornerShape(50), color = Color(if (allVerified) 0xFFDCF5E5 else 0xFFFFF4D9), content = { ContainerLoadedLabel(allVerified, verified) }); Icon(imageVector = if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, contentDescription = if (expanded) "Collapse" else "Expand", modifier = Modifier.size(20.dp)) } ); if (expanded) { Spacer(modifier = Modifier.height(5.dp)); Surface(shape = RoundedCornerShape(9.dp), color = CargoPale, content = { ContainerDetailContent(shipItems, verified, nav, ship) }) } })
}

@Composable
private fun ContainerLoadedLabel(
    fullyLoaded: Boolean,
    verified: Int,
) {
    // There are three wordings: verified equal to a non-empty item count reads loaded, e.g. 5 of
    // 5; any other positive verified reads loading, e.g. 2 of 5; zero reads pending loading.
    // Colour only separates fully loaded from the rest, so loading and pending share the amber
    // text.
    Text(
        text = if (fullyLoaded)
            stringResource(R.string.container_ui_loaded)
        else if (verified > 0)
            stringResource(R.string.container_ui_loading)
        else stringResource(R.string.container_ui_pending_loading),
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        color = Color(if (fullyLoaded) 0xFF17633F else 0xFF78601A),
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

@Composable
private fun ContainerScannedLabel(
    scanned: Boolean,
) {
    // The two-state counterpart for a single package, with slightly smaller, semibold text and its
    // own amber shade for pending.
    Text(
        text = if (scanned)
            stringResource(R.string.container_ui_scanned)
        else stringResource(R.string.container_ui_pending),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
        color = Color(
            if (scanned) 0xFF17633F else 0xFF795D16
        ),
        fontSize = 9.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

private class ShipmentToggleAction(
    private val expanded: Boolean,
    private val ship: Shipment,
    private val expandedShipment: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        expandedShipment.intValue = if (expanded) -1 else ship.id
    }
}

/**
 * A function-typed class so it can be passed straight to clickable as onClick. The route must be a
 * destination in the NavController's graph, or navigate throws.
 */
private class OpenShipmentAction(
    private val nav: NavController,
    private val ship: Shipment,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("shipment/${ship.id}")
    }
}

/**
 * Background of the expanded package list, set against the white header area.
 */
private val CargoPale = Color(0xFFF6F8FA)

// CBM with three decimals, as the container metrics are given.
internal fun fmtCbm(value: Double): String = "%.3f".format(value)

// A package counts as scanned once loading verified it or unloading took it off.
internal fun isScannedPackage(item: ShipmentItem): Boolean =
    item.status.lowercase() in setOf("loaded", "in_transit", "unloaded", "in_storage", "delivered")

/**
 * A 20dp icon with 7dp padding on every side makes a 34dp square inside the header's rounded,
 * tinted surface.
 */
@Composable
private fun shipmentLeadingIcon() {
    Icon(Icons.Default.Inventory2, null, Modifier.padding(7.dp).size(20.dp), tint = AmbNavy)
}
