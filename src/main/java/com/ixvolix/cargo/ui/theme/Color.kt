/*
 * Defines the app's fixed colour palette as top-level Compose Color values, which Theme.kt maps
 * into a Material colour scheme. Navy is an alias of AmbNavy, not a separate value.
 */
package com.ixvolix.cargo.ui.theme

import androidx.compose.ui.graphics.Color

val AmbYellow = Color(0xFFFFD400)
val AmbYellowDark = Color(0xFF9A7B00)
val AmbYellowSoft = Color(0xFFFFF6C7)
val AmbBlack = Color(0xFF141414)
val AmbWhite = Color(0xFFFFFFFF)
val AmbMuted = Color(0xFF596977)
val AmbNavy = Color(0xFF122D40)
val AmbNavySoft = Color(0xFFDCE7F0)
val AmbNavy700 = Color(0xFF2B4A63)
val AmbGreen = Color(0xFF15803D)
val AmbRed = Color(0xFFC62828)
val AmbOrange = Color(0xFFC2410C)
val AmbOutline = Color(0xFFD6D6D0)
val AmbLine = Color(0xFFE7E7E2)
val AmbSurfaceAlt = Color(0xFFF6F6F3)
val Charcoal = Color(0xFF2E2E2E)
val Navy = AmbNavy
