package com.ixvolix.cargo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.ui.components.StatusChip

@Composable
private fun ShipmentStatusChips(shipment: Shipment, canViewFinance: Boolean) {
    // Chips are stacked and right-aligned.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
        StatusChip(shipment.operationalStatus)
        // Without finance access, both the financial chip and its 3dp gap are left out, so only
        // the operational chip shows.
        if (canViewFinance) {
            Spacer(Modifier.height(3.dp))
            StatusChip(shipment.financialStatus)
        }
    }
}
