/*
 * Compose local for the language code, falling back to "en" when nothing provides one.
 */
package com.ixvolix.cargo.core

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalAmbLanguage: ProvidableCompositionLocal<String> = staticCompositionLocalOf { "en" }
