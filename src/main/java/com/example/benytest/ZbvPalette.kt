/*
 * Fixed dark colour scheme of opaque ARGB values; every instance holds the same values, and dark
 * is always true.
 */
package com.example.benytest

import androidx.compose.ui.graphics.Color

class ZbvPalette {
    val dark = true
    val bg = Color(0xFF121617)
    val panel = Color(0xFF0D1112)
    val text = Color(0xFFC5C9CD)
    val muted = Color(0xFF898F94)
    val blue = Color(0xFF7098E2)
    val purple = Color(0xFFA27AD0)
    val mint = Color(0xFF3C9A83)
    val line = Color(0xFF2D363D)
}
