package com.ixvolix.cargo.ui.screens

/**
 * File-private; all ten label texts arrive together as plain Strings.
 */
private data class CustomerDialogLabels(
    val title: String,
    val fullName: String,
    val phone: String,
    val email: String,
    val address: String,
    val city: String,
    val country: String,
    val required: String,
    val create: String,
    val cancel: String
)
