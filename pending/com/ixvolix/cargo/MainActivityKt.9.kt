package com.ixvolix.cargo

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Maps a navigation route to the title shown in the top bar.
@Composable
private fun currentPageTitle(route: String): String = when {
    // Prefix match catches any route with text after the slash; the slash keeps "customers" and
    // "containers" from matching here, so they reach their own titles below.
    route.startsWith("customer/")       -> stringResource(R.string.customer)
    route.startsWith("shipment/")       -> stringResource(R.string.shipment)
    route.startsWith("container/")      -> stringResource(R.string.container)
    route.startsWith("delivery/")       -> stringResource(R.string.delivery)
    route == "storage"                  -> stringResource(R.string.storage)
    route == "profile"                  -> stringResource(R.string.profile)
    // These titles are literal text and stay the same in every locale.
    route == "printer_settings"         -> "Printer settings"
    route == "cbm_estimator"            -> stringResource(R.string.cbm_estimator)
    route == "receiving"                -> "Receiving"
    route == "daily_report"             -> "Rapport"
    route == "customers"                -> stringResource(R.string.customers)
    route == "containers"               -> stringResource(R.string.containers)
    route == "scan"                     -> stringResource(R.string.scan)
    // Any route not listed falls back to the dashboard title.
    route == "delivery"                 -> stringResource(R.string.delivery)
    else                                -> stringResource(R.string.dashboard)
}
