package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

@Composable
fun ContainerDetailContent(shipItems: List<ShipmentItem>, verified: Int, nav: NavController, ship: Shipment) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 7.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Conteo de items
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
            // verified comes from the caller and is not counted from shipItems; with 3 verified
            // and 5 items both numbers come straight from those values.
            Text(
                text = stringResource(R.string.container_ui_scanned_count, verified, shipItems.size),
                fontSize = 10.sp,
                color = Color.DarkGray
            )
        }

        // Lista de items
        if (shipItems.isEmpty()) {
            // An empty list shows this placeholder; the loop below draws nothing and the header
            // reads zero items.
            Text(
                stringResource(R.string.container_ui_no_packages),
                fontSize = 11.sp,
                color = Color.Gray
            )
        }
        shipItems.forEachIndexed { idx, item ->
            if (idx > 0) HorizontalDivider(color = Color(0xFFE5E7EB))
            // Every row gets an action built only from nav and ship, so tapping any item opens the
            // same shipment target; the key rebuilds it only when either changes.
            val openContainer = remember(nav, ship) { ShipmentClickAction(nav, ship) }
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = openContainer)
                    .padding(vertical = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.Inventory2,
                    null,
                    Modifier.size(18.dp),
                    tint = CargoNavy
                )
                Spacer(Modifier.width(7.dp))
                // Weight takes the leftover width, keeping quantity and badge at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    // A blank item code, including whitespace only, falls back to the barcode.
                    Text(
                        item.itemCode.ifBlank { item.barcode },
                        fontWeight = FontWeight.Bold,
                        fontSize = 11.sp,
                        lineHeight = 13.sp,
                        maxLines = 1
                    )
                    // A blank description falls back to the item type.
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
                // Each badge is decided per item here, apart from the verified total shown in the
                // header.
                val isScanned = isScannedPackage(item)
                // A 50 percent corner radius makes the badge a pill.
                Surface(
                    color = if (isScanned) Color(0xFFDCF5E5) else Color(0xFFFFF4D9),
                    shape = RoundedCornerShape(50)
                ) {
                    ScannedStatusLabel(isScanned = isScanned)
                }
            }
        }
    }
}
