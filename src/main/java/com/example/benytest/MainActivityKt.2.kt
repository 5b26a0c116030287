package com.example.benytest

import android.content.SharedPreferences
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import java.util.Locale

private const val PREF_MODE = "mode"

private const val PREF_CORE = "core"

private const val PREF_THICKNESS = "thickness"

private const val PREF_WIDTH = "width"

private const val PREF_CYCLES = "cycles"

private const val PREF_FEED = "feed"

private const val PREF_MATERIAL = "material"

private fun createModeState(
    previewMode: Int?,
    prefs: SharedPreferences,
): MutableIntState = mutableIntStateOf(previewMode ?: prefs.getInt(PREF_MODE, 0))

private inline fun MutableIntState.readMode(): Int = intValue

private inline fun MutableIntState.writeMode(mode: Int) {
    intValue = mode
}

private fun createCoreState(prefs: SharedPreferences): MutableState<String> =
    mutableStateOf(prefs.getString(PREF_CORE, "90") ?: "90")

private inline fun MutableState<String>.readCore(): String = value

private inline fun MutableState<String>.writeCore(core: String) {
    value = core
}

/**
 * Build shares its receiver type with core and the other text fields; only the state object passed
 * in decides which value is read or written.
 */
private inline fun MutableState<String>.readBuild(): String = value

private inline fun MutableState<String>.writeBuild(build: String) {
    value = build
}

private fun createThicknessState(prefs: SharedPreferences): MutableState<String> =
    mutableStateOf(prefs.getString(PREF_THICKNESS, "") ?: "")

private inline fun MutableState<String>.readThickness(): String = value

private inline fun MutableState<String>.writeThickness(thickness: String) {
    value = thickness
}

private fun createWidthState(prefs: SharedPreferences): MutableState<String> =
    mutableStateOf(prefs.getString(PREF_WIDTH, "") ?: "")

private inline fun MutableState<String>.readWidth(): String = value

private inline fun MutableState<String>.writeWidth(width: String) {
    value = width
}

private fun createCyclesState(prefs: SharedPreferences): MutableState<String> =
    mutableStateOf(prefs.getString(PREF_CYCLES, "") ?: "")

private inline fun MutableState<String>.readCycles(): String = value

private inline fun MutableState<String>.writeCycles(cycles: String) {
    value = cycles
}

private fun createFeedState(prefs: SharedPreferences): MutableState<String> =
    mutableStateOf(prefs.getString(PREF_FEED, "") ?: "")

private inline fun MutableState<String>.readFeed(): String = value

private inline fun MutableState<String>.writeFeed(feed: String) {
    value = feed
}

private fun createMaterialState(prefs: SharedPreferences): MutableIntState =
    mutableIntStateOf(prefs.getInt(PREF_MATERIAL, 0).coerceIn(0, 3))

private inline fun MutableIntState.readMaterial(): Int = intValue

private inline fun MutableIntState.writeMaterial(material: Int) {
    intValue = material
}

/**
 * Error text, help, assign request and save-to-machine always start empty or false and are never
 * read from preferences, so they reset on each new state creation.
 */
private fun createErrorState(): MutableState<String> = mutableStateOf("")

private inline fun MutableState<String>.readError(): String = value

private inline fun MutableState<String>.writeError(error: String) {
    value = error
}

private fun createHelpState(): MutableState<Boolean> = mutableStateOf(false)

private inline fun MutableState<Boolean>.readHelp(): Boolean = value

private inline fun MutableState<Boolean>.writeHelp(help: Boolean) {
    value = help
}

private fun createAssignRequestedState(): MutableState<Boolean> = mutableStateOf(false)

private inline fun MutableState<Boolean>.readAssignRequested(): Boolean = value

private inline fun MutableState<Boolean>.writeAssignRequested(assignRequested: Boolean) {
    value = assignRequested
}

private fun createSaveToMachineState(): MutableState<Boolean> = mutableStateOf(false)

private inline fun MutableState<Boolean>.readSaveToMachine(): Boolean = value

private inline fun MutableState<Boolean>.writeSaveToMachine(saveToMachine: Boolean) {
    value = saveToMachine
}

/**
 * A null invalid field means no field is currently marked; any other value identifies one field.
 */
private inline fun MutableState<Int?>.readInvalidField(): Int? = value

private inline fun MutableState<Int?>.writeInvalidField(fieldId: Int?) {
    value = fieldId
}

private inline fun MutableIntState.readValidationAttempt(): Int = intValue

private inline fun MutableIntState.writeValidationAttempt(attempt: Int) {
    intValue = attempt
}

private inline fun MutableState<Boolean>.readValidationFlash(): Boolean = value

private inline fun MutableState<Boolean>.writeValidationFlash(flash: Boolean) {
    value = flash
}

/**
 * Clears all three validation markers together so the message, the highlighted field and the
 * pending assign request never disagree. The attempt counter and flash flag are left untouched.
 */
private fun MutableState<String>.resetValidationErrors(
    invalidField: MutableState<Int?>,
    assignRequested: MutableState<Boolean>,
) {
    writeError("")
    invalidField.writeInvalidField(null)
    assignRequested.writeAssignRequested(false)
}

// Accepts a comma as decimal separator; only finite positive values count as numbers.
private fun parseNumber(raw: String): Double? =
    raw.trim()
        .replace(',', '.')
        .toDoubleOrNull()
        ?.takeIf { it.isFinite() && it > 0.0 }

/**
 * Formats with Locale.GERMANY, so the decimal separator is a comma and thousands are grouped with
 * dots: 1234.5 with one digit gives "1.234,5". parseNumber accepts that comma back, but not the
 * dot grouping.
 */
private fun formatNumber(
    value: Double,
    digits: Int = 1,
): String = "%,.${digits}f".format(Locale.GERMANY, value)

@Composable
private fun rollAppBody(
    lastResult: ResultSnapshot?,
    results: ResultSession,
    resultView: BringIntoViewRequester,
    assignRequested: MutableState<Boolean>,
    core: MutableState<String>,
    thickness: MutableState<String>,
    width: MutableState<String>,
    cycles: MutableState<String>,
    feed: MutableState<String>,
    mode: MutableIntState,
    error: MutableState<String>,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    material: MutableIntState,
    saveToMachine: MutableState<Boolean>,
    resetD2Token: Long,
    easterEgg: EasterEggState,
    help: MutableState<Boolean>,
    invalidField: MutableState<Int?>,
    fieldView: List<BringIntoViewRequester>,
    fieldFocus: List<FocusRequester>,
    materials: List<MaterialOption>,
    build: MutableState<String>,
    densities: List<String>,
    validationAttempt: MutableIntState,
    validationFlash: MutableState<Boolean>,
) {
    // Safe-drawing padding is applied before IME padding, so the content stays clear of system
    // bars and cutouts and also shrinks while the keyboard is open. The constraints this box
    // measures are those left after both insets.
    BoxWithConstraints(
        modifier = Modifier.safeDrawingPadding().imePadding(),
    ) {
        RollAppContent(
            lastResult = lastResult,
            results = results,
            resultView = resultView,
            assignRequested = assignRequested,
            core = core,
            thickness = thickness,
            width = width,
            cycles = cycles,
            feed = feed,
            mode = mode,
            error = error,
            focus = focus,
            keyboard = keyboard,
            material = material,
            saveToMachine = saveToMachine,
            resetD2Token = resetD2Token,
            easterEgg = easterEgg,
            help = help,
            invalidField = invalidField,
            fieldView = fieldView,
            fieldFocus = fieldFocus,
            materials = materials,
            build = build,
            densities = densities,
            validationAttempt = validationAttempt,
            validationFlash = validationFlash,
            scope = this,
        )
    }
}
