/*
 * Gives the app its colours through Compose. ZbvTheme keeps one palette, provides it through
 * LocalZbvPalette and maps its fields onto a Material dark colour scheme, so content can read
 * either. themedColor reads the same local and picks one of two ARGB values by the palette's dark
 * flag.
 */
package com.example.benytest

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

val LocalZbvPalette = staticCompositionLocalOf { ZbvPalette() }

/** Picks the dark or the light value (ARGB) by the current palette. */
@Composable
fun themedColor(dark: Long, light: Long) = Color(if (LocalZbvPalette.current.dark) dark else light)

/** Provides the palette and a Material colour scheme built from it. */
@Composable
fun ZbvTheme(content: @Composable () -> Unit) {
    // remember keeps one palette instance across recompositions, so the provided value stays the
    // same.
    val palette = remember { ZbvPalette() }
    val colors = darkColorScheme(
        primary = palette.blue,
        secondary = palette.purple,
        tertiary = palette.mint,
        background = palette.bg,
        onBackground = palette.text,
        surface = palette.panel,
        onSurface = palette.text,
        onSurfaceVariant = palette.muted,
        outline = palette.line,
    )
    // The provider wraps MaterialTheme, so the content sees both the palette and the scheme.
    CompositionLocalProvider(LocalZbvPalette provides palette) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}
