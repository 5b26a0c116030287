/*
 * Holds the five roll inputs, rebuilds them from labelled parameter text and writes them back into
 * that text with comma decimals.
 */
package com.example.benytest

data class MachineInputs(
    val coreMm: Double,
    val buildCm: Double,
    val thicknessUm: Double,
    val cycles: Double,
    val feedMm: Double
) {
    companion object {
        /**
         * For example, 12.0 becomes "12" and 0.5 becomes "0,5".
         */
        private fun number(value: Double): String =
            value.toString().removeSuffix(".0").replace('.', ',')

        private fun parseValue(text: String, label: String): Double? {
            val match = Regex(Regex.escape(label) + ":\\s*([^\\s]+)").find(text)
            // Commas become dots again, so "12,5" parses as 12.5; an unreadable token gives null.
            return match?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull()
        }

        /**
         * Any missing label returns null, as does a set that fails valid().
         */
        fun fromParameters(text: String): MachineInputs? = MachineInputs(
            coreMm = parseValue(text, "D1") ?: return null,
            buildCm = parseValue(text, "D2") ?: return null,
            thicknessUm = parseValue(text, "Foliendicke") ?: return null,
            cycles = parseValue(text, "Taktzahl") ?: return null,
            feedMm = parseValue(text, "Vorschub") ?: return null
        ).takeIf { it.valid() }
    }

    /**
     * Every field must be finite and above zero.
     */
    fun valid(): Boolean = listOf(coreMm, buildCm, thicknessUm, cycles, feedMm)
        .all { it.isFinite() && it > 0.0 }

    fun parameters(): String =
        "D1: ${number(coreMm)} mm · D2: ${number(buildCm)} cm\n" +
            "Foliendicke: ${number(thicknessUm)} µm\n" +
            "Taktzahl: ${number(cycles)} Takte/min · " +
            "Vorschub: ${number(feedMm)} mm/Takt"
}
