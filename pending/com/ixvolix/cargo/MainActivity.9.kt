package com.ixvolix.cargo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.theme.AmbBlack
import com.ixvolix.cargo.ui.theme.AmbNavy
import com.ixvolix.cargo.ui.theme.AmbYellow

// Click handlers for the navigation drawer entries.
private fun navigateDailyReport(onNavigate: (String) -> Unit) = onNavigate("daily_report")

private fun navigateReceiving(onNavigate: (String) -> Unit) {
    onNavigate("receiving")
}

private fun navigateCustomers(onNavigate: (String) -> Unit) {
    onNavigate("customers")
}

private fun navigateCustomersAgain(onNavigate: (String) -> Unit) {
    onNavigate("customers")
}

private fun navigateScan(onNavigate: (String) -> Unit) {
    onNavigate("scan")
}

/**
 * The route is forwarded unchanged, so the caller decides which screen counts as the delivery
 * target.
 */
private fun navigateDeliveryTarget(onNavigate: (String) -> Unit, deliveryTarget: String) {
    onNavigate(deliveryTarget)
}

private fun navigateDashboard(onNavigate: (String) -> Unit) {
    onNavigate("dashboard_drawer")
}

private fun navigateContainers(onNavigate: (String) -> Unit) {
    onNavigate("containers")
}

private fun navigateStorage(onNavigate: (String) -> Unit) {
    onNavigate("storage")
}

private fun navigatePrinterSettings(onNavigate: (String) -> Unit) = onNavigate("printer_settings")

private fun navigateProfile(onNavigate: (String) -> Unit) {
    onNavigate("profile")
}

@Composable
private fun DrawerRow(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The icon passes a null content description because the label text beside it already names
    // the entry. Selection is signalled by both the yellow container and the bold weight.
    NavigationDrawerItem(
        label = { Text(label, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium) },
        selected = selected,
        onClick = onClick,
        icon = { Icon(icon, null) },
        shape = RoundedCornerShape(14.dp),
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = AmbYellow,
            unselectedContainerColor = Color.Transparent,
            selectedIconColor = AmbBlack,
            unselectedIconColor = Color(0xFF73736F),
            selectedTextColor = AmbBlack,
            unselectedTextColor = AmbBlack
        ),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp)
    )
}

@Composable
private fun AmbCargoBottomBar(
    session: SessionStore,
    receivingHome: Boolean,
    selectedRoute: String,
    canOpen: (MainDestination) -> Boolean,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Tabs keep the order of bottomDestinations. Entries that canOpen rejects are dropped rather
    // than disabled. If none pass, the bar still draws as an empty navy strip.
    val visibleDestinations = bottomDestinations.filter(canOpen)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp),
            shape = RoundedCornerShape(24.dp),
            color = AmbNavy,
            shadowElevation = 12.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                visibleDestinations.forEach { destination ->
                    val receivingSelection = AppRoutes.belongsToJuridicalGroup(selectedRoute, AppRoutes.RECEIVING) &&
                        destination.route == AppRoutes.RECEIVING_REQUESTS
                    // Exact route matching applies only outside the receiving group. Inside it, a
                    // tab whose route equals the current route still stays unselected unless it is
                    // the requests tab, so at most one tab lights up for receiving screens.
                    val selected = receivingSelection ||
                        (!AppRoutes.belongsToJuridicalGroup(selectedRoute, AppRoutes.RECEIVING) &&
                            selectedRoute == destination.route)
                    val containerColor = if (selected) AmbYellow else Color.Transparent
                    // Unselected tabs use white so the icon and label stay readable on the navy
                    // surface.
                    val contentColor = if (selected) AmbBlack else Color(0xFFFFFFFF)

                    // Equal weights split the row evenly among the visible tabs. A 58dp cell
                    // inside the 72dp surface leaves 7dp of navy above and below the highlight.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .height(58.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(containerColor)
                            .clickable { onNavigate(destination.route) },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = destination.icon,
                            contentDescription = destination.label,
                            tint = contentColor,
                            modifier = Modifier.size(21.dp)
                        )
                        // At 10sp with a single line, a long label is cut off rather than wrapping
                        // into the icon area.
                        Text(
                            text = destination.label,
                            color = contentColor,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
