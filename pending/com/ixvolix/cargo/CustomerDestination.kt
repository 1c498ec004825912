package com.ixvolix.cargo

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Ties a route string to its label id and icon.
 */
private data class CustomerDestination(
    val route: String,
    val labelRes: Int,
    val icon: ImageVector
)
