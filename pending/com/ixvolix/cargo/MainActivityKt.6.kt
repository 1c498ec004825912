package com.ixvolix.cargo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.PeopleAlt
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Warehouse
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.theme.ambBlack
import com.ixvolix.cargo.ui.theme.ambMuted
import com.ixvolix.cargo.ui.theme.ambWhite
import com.ixvolix.cargo.ui.theme.ambYellow
import java.util.Locale

/**
 * Drawer content, from the header card through the permission-gated rows to the footer. It is a
 * ColumnScope extension so the footer spacer can take weight.
 */
@Composable
private fun ColumnScope.AmbCargoDrawerSheet(
    session: SessionStore,
    currentRoute: String,
    onNavigate: (String) -> Unit,
    canOpen: (MainDestination) -> Boolean,
    selectedMain: String
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ambYellow)
            .padding(start = 20.dp, top = 30.dp, end = 20.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Surface(
            modifier = Modifier.size(width = 112.dp, height = 58.dp),
            shape = RoundedCornerShape(14.dp),
            color = ambWhite
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text("AMB", fontWeight = FontWeight.ExtraBold)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(
            session.user?.name.orEmpty(),
            color = ambBlack,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 18.sp
        )
        Text(session.displayTitle(), color = ambBlack.copy(alpha = 0.68f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // Blank areas and "auto" show nothing. The three known areas use localized labels; any
        // other value shows with underscores turned to spaces, e.g. "cross_dock" becomes "CROSS
        // DOCK".
        session.user?.operationalArea?.takeIf { it.isNotBlank() && it != "auto" }?.let { area ->
            Text(
                when (area.lowercase()) {
                    "origin" -> stringResource(R.string.area_origin)
                    "destination" -> stringResource(R.string.area_destination)
                    "office" -> stringResource(R.string.area_office)
                    else -> area.replace('_', ' ')
                }.uppercase(Locale.getDefault()),
                color = ambBlack.copy(alpha = 0.55f),
                fontSize = 9.sp
            )
        }
    }
    Spacer(Modifier.height(12.dp))
    // first throws NoSuchElementException when no entry has the route, so bottomDestinations must
    // always contain "customers", "scan", "delivery" and "containers".
    val customersDestination = bottomDestinations.first { it.route == "customers" }
    val scanDestination = bottomDestinations.first { it.route == "scan" }
    val deliveryDestination = bottomDestinations.first { it.route == "delivery" }
    val containersDestination = bottomDestinations.first { it.route == "containers" }
    // Receiving needs both permissions. With only one of them, Receive packages is hidden and
    // Customers falls back to the standalone row.
    val canReceivePackages = session.can("shipments.create") && session.can("items.add")
    // Daily report sits above every section header when it is allowed.
    if (canOpenDailyReport(session)) DrawerRow(
        Icons.Filled.AssignmentTurnedIn,
        "Rapport · Daily receiving",
        currentRoute == "daily_report"
    ) { onNavigate("daily_report") }
    // When packages can be received, Customers is drawn under Receive packages instead, so it
    // appears at most once in either case.
    val showCustomers = !canReceivePackages && canOpen(customersDestination)
    val showScan = canOpen(scanDestination)
    val canDelivery = session.can("delivery.view")
    val canStorage = session.can("storage.view")
    val showDelivery = canOpen(deliveryDestination)

    val hasFloorOperations =
        canReceivePackages || showCustomers || showScan || showDelivery

    // The header is drawn only when at least one row is shown beneath it.
    if (hasFloorOperations) {
        Text(
            stringResource(R.string.floor_operations),
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 7.dp),
            color = ambMuted,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.ExtraBold
        )
        if (canReceivePackages) {
            DrawerRow(
                Icons.Filled.AddAPhoto,
                stringResource(R.string.receive_packages),
                currentRoute == "receiving"
            ) { onNavigate("receiving") }
            if (canOpen(customersDestination)) DrawerRow(
                Icons.Filled.PeopleAlt,
                stringResource(R.string.customers),
                selectedMain == "customers"
            ) { onNavigate("customers") }
        } else {
            if (showCustomers) DrawerRow(
                Icons.Filled.PeopleAlt,
                stringResource(R.string.customers),
                selectedMain == "customers"
            ) { onNavigate("customers") }
        }
        if (showScan) DrawerRow(
            Icons.Filled.QrCodeScanner,
            stringResource(R.string.scan_package),
            selectedMain == "scan"
        ) { onNavigate("scan") }
        if (showDelivery) {
            // Without delivery.view, this row opens storage instead. The label falls back to plain
            // Delivery when neither permission is held.
            val deliveryRoute = if (canDelivery) "delivery" else "storage"
            val deliveryIcon = if (canDelivery) Icons.Filled.HowToReg else Icons.Filled.Warehouse
            val deliveryLabel = when {
                canDelivery && canStorage -> R.string.delivery_storage
                canStorage -> R.string.storage
                else -> R.string.delivery
            }
            // With both permissions, Storage gets its own row, so this row is selected only on
            // "delivery" or a "delivery/…" sub-route, never on "storage".
            val selected =
                if (canDelivery && canStorage) currentRoute == "delivery" || currentRoute.startsWith("delivery/")
                else selectedMain == "delivery"
            DrawerRow(
                deliveryIcon,
                stringResource(deliveryLabel),
                selected
            ) { onNavigate(deliveryRoute) }
        }
    }
    Text(
        stringResource(R.string.workspace),
        modifier = Modifier.padding(horizontal = 22.dp, vertical = 7.dp),
        color = ambMuted,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.ExtraBold
    )
    // Dashboard, Printer settings and Profile are shown regardless of permissions.
    DrawerRow(Icons.Filled.Home, stringResource(R.string.dashboard), selectedMain == "dashboard") {
        onNavigate("dashboard")
    }
    if (canOpen(containersDestination)) DrawerRow(
        Icons.Filled.LocalShipping,
        stringResource(R.string.containers),
        selectedMain == "containers"
    ) {
        onNavigate("containers")
    }
    // This row appears only with both permissions. With just one, the Floor operations row already
    // leads to storage or delivery.
    if (canStorage && canDelivery) {
        DrawerRow(Icons.Filled.Warehouse, stringResource(R.string.storage), currentRoute == "storage") {
            onNavigate("storage")
        }
    }
    HorizontalDivider(
        Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
        color = MaterialTheme.colorScheme.outlineVariant
    )
    DrawerRow(Icons.Filled.Print, "Printer settings", currentRoute == "printer_settings") {
        onNavigate("printer_settings")
    }
    DrawerRow(Icons.Filled.AccountCircle, stringResource(R.string.profile), selectedMain == "profile") {
        onNavigate("profile")
    }
    // Takes the leftover height so the footer sits at the bottom of the sheet.
    Spacer(Modifier.weight(1f))
    Text(
        stringResource(R.string.amb_cargo_mobile),
        modifier = Modifier.padding(22.dp),
        color = ambMuted,
        style = MaterialTheme.typography.labelSmall
    )
}
