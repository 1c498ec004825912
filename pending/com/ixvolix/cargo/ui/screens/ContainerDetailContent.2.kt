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
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem

/**
 * Only one shipment is expanded at a time, because the shared state holds a single id. The value
 * -1 means none is expanded.
 */
@Composable
fun ContainerDetailContent(expandedShipment: MutableIntState, expanded: Boolean, ship: Shipment, shipItems: List<ShipmentItem>, verified: Int, nav: NavController) {
    // Tapping the header row toggles this shipment's expanded state
    val rowClick = remember(
        expandedShipment,
        expanded,
        ship,
    ) { fun() { expandedShipment.intValue = if (expanded) -1 else ship.id } }
    // allVerified needs at least one item, so an empty list with verified 0 shows the unverified
    // badge. A blank customer name falls back to the sender name. The item list is composed only
    // while expanded.
    Column(modifier = Modifier.padding(8.dp, 7.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = { Row(modifier = Modifier.fillMaxWidth().clickable(onClick = rowClick), verticalAlignment = Alignment.CenterVertically, content = { Surface(shape = RoundedCornerShape(10.dp), color = Color(4293521663), content = { shipmentLeadingIcon() }); Spacer(modifier = Modifier.width(8.dp)); Column(modifier = Modifier.weight(1.0f), verticalArrangement = Arrangement.spacedBy(0.dp), horizontalAlignment = Alignment.Start, content = { Text(text = ship.shipmentNo, fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 15.sp, maxLines = 1); Text(text = "${if (ship.customerName.isBlank()) ship.senderName else ship.customerName} → ${ship.receiverName}", color = Color.Gray, fontSize = 11.sp, lineHeight = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1); Text(text = "${fmtCbm(ship.totalCbm)} CBM", color = Color(4287593224), fontSize = 11.sp, fontWeight = FontWeight.Bold, lineHeight = 13.sp) }); val allVerified = shipItems.isNotEmpty() && verified == shipItems.size; Surface(shape = RoundedCornerShape(50), color = Color(if (allVerified) 4292670949 else 4294964441), content = { containerStatusBadge(allVerified, verified) }); Icon(imageVector = if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, contentDescription = if (expanded) "Collapse" else "Expand", modifier = Modifier.size(20.dp)) } ); if (expanded) { Spacer(modifier = Modifier.height(5.dp)); Surface(shape = RoundedCornerShape(9.dp), color = CargoPale, content = { containerItemsList(shipItems, verified, nav, ship) }) } })
}
