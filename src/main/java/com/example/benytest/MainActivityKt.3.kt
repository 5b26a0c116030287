package com.example.benytest

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

// Click and change handlers for the roll calculation form, the calculation run itself and the
// help button. Helpers used here and declared elsewhere in this file:
//   private fun readMode(mode: MutableIntState): Int
//   private fun readCore(core: MutableState<String>): String
//   private fun readBuild(build: MutableState<String>): String
//   private fun readThickness(thickness: MutableState<String>): String
//   private fun readWidth(width: MutableState<String>): String
//   private fun readCycles(cycles: MutableState<String>): String
//   private fun readFeed(feed: MutableState<String>): String
//   private fun readMaterial(material: MutableIntState): Int
//   private fun setError(error: MutableState<String>, s: String)
//   private fun setHelp(help: MutableState<Boolean>, z: Boolean)
//   private fun setAssignRequested(assignRequested: MutableState<Boolean>, z: Boolean)
//   private fun readSaveToMachine(saveToMachine: MutableState<Boolean>): Boolean
//   private fun setSaveToMachine(saveToMachine: MutableState<Boolean>, z: Boolean)
//   private fun setInvalidField(invalidField: MutableState<Int?>, integer: Int?)
//   private fun readValidationAttempt(validationAttempt: MutableIntState): Int
//   private fun setValidationAttempt(validationAttempt: MutableIntState, i: Int)
//   private fun parseNumber(s: String): Double?
//   private fun formatNumber(n: Double, digits: Int): String   (digits has a default value)
private fun onSaveToMachineChanged(
    saveToMachine: MutableState<Boolean>,
    assignRequested: MutableState<Boolean>,
    checked: Boolean,
) {
    setSaveToMachine(saveToMachine, checked)
    // Unchecking also withdraws any pending assign request. Checking does not raise a new one;
    // only a run time calculation does.
    if (!checked) setAssignRequested(assignRequested, false)
}

/**
 * Checks the fields the current mode needs, computes the film length and then the weight in mode 0
 * or the run time otherwise, and publishes one ResultSnapshot. On the first failure it sets an
 * error and returns without publishing.
 */
private fun runCalculation(
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    densities: List<Double>,
    results: ResultSession,
    assignRequested: MutableState<Boolean>,
    core: MutableState<String>,
    build: MutableState<String>,
    thickness: MutableState<String>,
    width: MutableState<String>,
    cycles: MutableState<String>,
    feed: MutableState<String>,
    mode: MutableIntState,
    invalidField: MutableState<Int?>,
    validationAttempt: MutableIntState,
    error: MutableState<String>,
    material: MutableIntState,
    saveToMachine: MutableState<Boolean>,
) {
    // The assign request is cleared before validation, so a failed run never leaves a request from
    // an earlier run standing.
    setAssignRequested(assignRequested, false)
    val coreValue = parseNumber(readCore(core))
    val buildValue = parseNumber(readBuild(build))
    val thicknessValue = parseNumber(readThickness(thickness))
    val widthValue = parseNumber(readWidth(width))
    val cyclesValue = parseNumber(readCycles(cycles))
    val feedValue = parseNumber(readFeed(feed))

    // Field indices: 0 core, 1 build, 2 width, 3 thickness, 4 cycles, 5 feed
    val invalidRequiredField = if (readMode(mode) == 0) {
        listOf(
            0 to coreValue,
            1 to buildValue,
            2 to widthValue,
            3 to thicknessValue,
        )
    } else {
        listOf(
            0 to coreValue,
            1 to buildValue,
            3 to thicknessValue,
            4 to cyclesValue,
            5 to feedValue,
        )
    }.firstOrNull { (_, value) -> value == null }?.first
    // Only the first unparsable field is flagged, in list order. Raising validationAttempt changes
    // its value even when the same field fails twice in a row.
    if (invalidRequiredField != null) {
        setInvalidField(invalidField, invalidRequiredField)
        setValidationAttempt(validationAttempt, readValidationAttempt(validationAttempt) + 1)
        setError(error, "Bitte einen Wert gr\u00f6\u00dfer als 0 eingeben.")
        return
    }
    setInvalidField(invalidField, null)

    focus.clearFocus()
    keyboard?.hide()

    // The non-null assertions hold because every value used in this mode passed the null check
    // above. Width is only read in mode 0, and cycles and feed only otherwise.
    val length = RollCalculator.lengthMm(
        coreValue!!,
        buildValue!!,
        thicknessValue!!,
    )
    val resultMode = readMode(mode)
    val lengthTotal = if (resultMode == 0) {
        RollCalculator.weightKg(
            length,
            widthValue!!,
            thicknessValue,
            densities[readMaterial(material)],
        )
    } else {
        RollCalculator.minutes(length, cyclesValue!!, feedValue!!)
    }

    // Fails on NaN or infinity from either result, or on magnitudes too large to show; the limits
    // are 1e9 for weight or minutes and 1e12 for length.
    if (!length.isFinite() || !lengthTotal.isFinite() || lengthTotal > 1e9 || length > 1e12) {
        setError(error, "Bitte Ma\u00dfe und Einheiten pr\u00fcfen.")
        return
    }

    setError(error, "")

    val calculatedAt = System.currentTimeMillis()
    val completedAt: Long
    val duration: String
    val parameterText: String
    val resultText: String
    val assignmentText: String
    if (resultMode == 0) {
        assignmentText = "${formatNumber(RollCalculator.lengthMeters(length))} m Folie"
        // Mode 0 has no run time, so the end stays 0 and duration holds the weight text.
        completedAt = 0L
        duration = "${formatNumber(lengthTotal, 0)} kg"
        parameterText = ""
        resultText = ""
    } else {
        // toLong truncates the fraction, so 59.9 minutes shows as "59 min" and 125 shows as "2
        // Std. 5 min".
        val totalMinutes = lengthTotal.toLong()
        duration = when {
            totalMinutes < 60 -> "${totalMinutes} min"
            else -> "${totalMinutes / 60} Std. ${(totalMinutes % 60)} min"
        }
        assignmentText = "${formatNumber(RollCalculator.lengthMeters(length))} m Folie"
        // The planned end is now plus the whole minutes, for example 90 min adds 5,400,000 ms.
        completedAt = calculatedAt + totalMinutes * 60_000
        // This shows the raw field text rather than the parsed numbers, so the user sees the
        // values exactly as typed.
        parameterText = "D1: ${readCore(core)} mm \u00b7 D2: ${readBuild(build)} cm\n" +
            "Foliendicke: ${readThickness(thickness)} \u00b5m\n" +
            "Taktzahl: ${readCycles(cycles)} Takte/min \u00b7 Vorschub: ${readFeed(feed)} mm/Takt"
        resultText = "Folienl\u00e4nge: ${formatNumber(RollCalculator.lengthMeters(length))} m\n" +
            "Laufzeit: $duration"
        // A machine assignment is only requested in run time mode, and only while saveToMachine is
        // checked.
        setAssignRequested(assignRequested, readSaveToMachine(saveToMachine))
    }

    results.publish(
        ResultSnapshot(
            resultMode,
            duration,
            assignmentText,
            calculatedAt,
            completedAt,
            parameterText,
            resultText,
        ),
    )
}

private fun dismissAssignRequest(assignRequested: MutableState<Boolean>) = setAssignRequested(assignRequested, false)

private fun dismissHelp(help: MutableState<Boolean>) = setHelp(help, false)

@Composable
private fun HelpButton(help: MutableState<Boolean>) {
    // The click hides the help, so this button only closes it.
    TextButton(onClick = { setHelp(help, false) }) { Text("X") }
}
