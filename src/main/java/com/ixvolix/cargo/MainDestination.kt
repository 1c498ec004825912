/*
 * Holds one navigation destination; permission defaults to null when omitted.
 */
package com.ixvolix.cargo

import androidx.compose.ui.graphics.vector.ImageVector

internal data class MainDestination(
    val route: String,
    val labelKey: String,
    val icon: ImageVector,
    val permission: String? = null,
)
