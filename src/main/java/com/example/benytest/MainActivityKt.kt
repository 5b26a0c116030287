package com.example.benytest

import androidx.compose.runtime.Composable

// Palette colour accessors. Each one reads the current ZbvPalette from the composition local
// and returns one of its colours. They use these members declared elsewhere:
// LocalZbvPalette: CompositionLocal<ZbvPalette>  (top-level, in ZbvThemeKt)
// ZbvPalette.bg: Color
// ZbvPalette.panel: Color
// ZbvPalette.line: Color
// ZbvPalette.muted: Color
// ZbvPalette.blue: Color
// ZbvPalette.purple: Color
// ZbvPalette.mint: Color
private val Bg @Composable get() = LocalZbvPalette.current.bg
/**
 * Composable getters can only be read inside composition, and each read follows the nearest
 * provided palette, so a theme change recomposes their readers.
 */
private val Panel @Composable get() = LocalZbvPalette.current.panel
private val Line @Composable get() = LocalZbvPalette.current.line
/**
 * Muted and Blue are public so other files can read them; the rest stay private to this file.
 */
val Muted @Composable get() = LocalZbvPalette.current.muted
val Blue @Composable get() = LocalZbvPalette.current.blue
private val Purple @Composable get() = LocalZbvPalette.current.purple
private val Mint @Composable get() = LocalZbvPalette.current.mint
