/*
 * Builds one fixed light Material 3 colour scheme from the Amb palette and wraps content in
 * MaterialTheme with it. There is no dark scheme and no dynamic colour, so every screen under
 * AmbcargoTheme sees the same colours.
 */
package com.ixvolix.cargo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// Primary and secondary are also used as text colours on white, so both are dark.
private val AmbColors = lightColorScheme(
    primary = AmbNavy,
    onPrimary = AmbWhite,
    primaryContainer = AmbYellow,
    onPrimaryContainer = AmbBlack,
    secondary = AmbYellowDark,
    onSecondary = AmbWhite,
    secondaryContainer = AmbYellowSoft,
    onSecondaryContainer = AmbBlack,
    tertiary = AmbGreen,
    onTertiary = AmbWhite,
    background = AmbSurfaceAlt,
    onBackground = AmbBlack,
    surface = AmbWhite,
    onSurface = AmbBlack,
    surfaceVariant = AmbSurfaceAlt,
    onSurfaceVariant = AmbMuted,
    outline = AmbOutline,
    outlineVariant = AmbLine,
    error = AmbRed,
    onError = AmbWhite,
)

@Composable
fun AmbcargoTheme(content: @Composable () -> Unit) {
    // Only colorScheme is set, so typography and shapes stay at Material defaults.
    MaterialTheme(colorScheme = AmbColors, content = content)
}
