package com.ixvolix.cargo.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private; value is a String, so formatting happens before construction.
 */
private data class DailyMetric(
    val label: String,
    val value: String,
    val icon: ImageVector,
    val accent: Color,
    val background: Color
)
