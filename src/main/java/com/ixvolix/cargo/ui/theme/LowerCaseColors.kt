package com.ixvolix.cargo.ui.theme

// The same colours under the lower-case names some screens import (a file of their own: the
// getters would clash with Color.kt's on the JVM).
val ambBlack = AmbBlack
val ambWhite = AmbWhite
val ambYellow = AmbYellow
val ambYellowDark = AmbYellowDark
val ambYellowSoft = AmbYellowSoft
val ambMuted = AmbMuted
val ambNavy = AmbNavy
val ambGreen = AmbGreen
val ambRed = AmbRed
val ambOutline = AmbOutline
