package com.ixvolix.cargo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixvolix.cargo.core.SessionStore

// Bottom bar row: lays out each visible destination and passes the matching label to BottomBarItem.
@Composable
private fun BottomBarRow(
    visibleDestinations: List<MainDestination>,
    receivingHome: Boolean,
    session: SessionStore,
    selectedRoute: String?,
    onNavigate: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        visibleDestinations.forEach { destination ->
            val label = when {
                destination.route == "dashboard" && receivingHome -> "Receive"
                // The delivery tab is relabelled as storage only when the session can view storage
                // but not deliveries; with both permissions it keeps its default label.
                destination.route == "delivery" &&
                    !session.can("delivery.view") &&
                    session.can("storage.view") -> stringResource(R.string.storage)
                else -> null
            }
            // Weight 1f splits the row width equally among visible destinations; a null
            // selectedRoute marks no item selected.
            BottomBarItem(
                destination = destination,
                selected = selectedRoute == destination.route,
                onNavigate = onNavigate,
                labelOverride = label,
                modifier = Modifier.weight(1f)
            )
        }
    }
}
