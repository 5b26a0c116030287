package com.example.benytest

import kotlin.math.ceil
import kotlin.math.floor

object RollCalculator {
    fun lengthMm(coreMm: Double, buildCm: Double, thicknessUm: Double): Double {
        // Every input must be finite and positive, otherwise this throws IllegalArgumentException.
        require(listOf(coreMm, buildCm, thicknessUm).all { it.isFinite() && it > 0.0 })
        val d1 = coreMm
        val d2 = 20.0 * buildCm + coreMm
        // Annulus area over thickness: with core 100 mm, build 1 cm, 50 µm, d2 is 120, giving
        // 4400 / 0.2 × 3.14 = 69080 mm.
        return ((d1 + d2) * (d2 - d1)) / (4.0 * thicknessUm / 1_000.0) * 3.14
    }

    // Length in meters, rounded to one decimal place.
    fun lengthMeters(lengthMm: Double): Double =
        floor((lengthMm / 1_000.0) * 10.0 + 0.5) / 10.0

    fun weightKg(
        lengthMm: Double,
        widthMm: Double,
        thicknessUm: Double,
        density: Double,
    ): Double {
        require(listOf(widthMm, thicknessUm, density).all { it.isFinite() && it > 0.0 })
        val lengthMeters = lengthMeters(lengthMm)
        val widthCm = widthMm / 10.0
        // Width 500 mm, 345.4 m and 50 µm give 50 × 345.4 × 100 × 50 / 10000 = 8635 cm³.
        val volumeCm3 = widthCm * lengthMeters * 100.0 * thicknessUm / 10_000.0
        // One kilogram is subtracted after rounding, and the result is clamped so it never goes
        // below zero.
        val kilograms = floor((volumeCm3 * density) / 1_000.0 + 0.5) - 1.0
        return kilograms.coerceAtLeast(0.0)
    }

    fun minutes(lengthMm: Double, cycles: Double, feedMm: Double): Double {
        require(listOf(cycles, feedMm).all { it.isFinite() && it > 0.0 })
        // Rounded up, so any partial minute counts as a full one.
        return ceil(lengthMm / (cycles * feedMm))
    }
}
