package com.ixvolix.cargo.ui.screens

/** The shipment documents ShipmentPdfPreviewDialog renders. */
enum class ShipmentPdfType { PROFORMA, INVOICE, MANIFEST }
