package com.ixvolix.cargo.ui.components

/** Visual kind of a row's leading slot. */
enum class RecordLeadingKind { CONTAINER, PERSON, SHIPMENT, ITEM, PAYMENT }
