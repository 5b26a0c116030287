/*
 * Holds the form state, validation and calculation for a roll calculator screen, plus a drawn roll
 * diagram and a clock panel. Each form field lives in its own MutableState, and the create, read
 * and set helpers wrap access to it; most create helpers seed from SharedPreferences. rollAppBody
 * hands all states unchanged to RollAppBoxContent. runCalculation parses the fields, marks the
 * first invalid required one, calls RollCalculator and publishes a ResultSnapshot to the
 * ResultSession. onInputChanged and onSaveToMachineChanged reset the error and assign-request
 * states that a run leaves behind.
 */
package com.example.benytest

import android.content.SharedPreferences
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.delay

// Palette colour accessors. Each one reads the current ZbvPalette from the composition local
// and returns one of its colours.
internal val bg @Composable get() = LocalZbvPalette.current.bg
private val Panel @Composable get() = LocalZbvPalette.current.panel
private val Line @Composable get() = LocalZbvPalette.current.line
/**
 * Muted and Blue are public so other files can read them; Panel and Line stay private to this file.
 */
val muted @Composable get() = LocalZbvPalette.current.muted
val blue @Composable get() = LocalZbvPalette.current.blue
internal val purple @Composable get() = LocalZbvPalette.current.purple
internal val mint @Composable get() = LocalZbvPalette.current.mint

/**
 * SharedPreferences keys read by the create helpers below; mode and material are read as Int, the
 * others as String.
 */
private const val PREF_MODE = "mode"

private const val PREF_CORE = "core"

private const val PREF_THICKNESS = "thickness"

private const val PREF_WIDTH = "width"

private const val PREF_CYCLES = "cycles"

private const val PREF_FEED = "feed"

private const val PREF_MATERIAL = "material"

/**
 * A non-null previewMode wins over the stored value, so a preview can force a mode without
 * touching prefs; with neither present, mode 0 (the weight branch of runCalculation) is used.
 */
private fun createModeState(
    previewMode: Int?,
    prefs: SharedPreferences,
): MutableIntState = mutableIntStateOf(previewMode ?: prefs.getInt(PREF_MODE, 0))

private inline fun readMode(mode: MutableIntState): Int = mode.intValue

internal inline fun MutableIntState.setMode(mode: Int) {
    intValue = mode
}

/**
 * Core falls back to "90" whether the key is missing or the stored string is null; the other text
 * fields fall back to an empty string, which parseNumber rejects.
 */
private fun createCoreState(prefs: SharedPreferences): MutableState<String> =
    mutableStateOf(prefs.getString(PREF_CORE, "90") ?: "90")

private inline fun readCore(core: MutableState<String>): String = core.value

internal inline fun MutableState<String>.setCore(core: String) {
    value = core
}

private inline fun readBuild(build: MutableState<String>): String = build.value

internal inline fun MutableState<String>.setBuild(build: String) {
    value = build
}

private fun createThicknessState(prefs: SharedPreferences): MutableState<String> =
    mutableStateOf(prefs.getString(PREF_THICKNESS, "") ?: "")

private inline fun readThickness(thickness: MutableState<String>): String = thickness.value

internal inline fun MutableState<String>.setThickness(thickness: String) {
    value = thickness
}

private fun createWidthState(prefs: SharedPreferences): MutableState<String> =
    mutableStateOf(prefs.getString(PREF_WIDTH, "") ?: "")

private inline fun readWidth(width: MutableState<String>): String = width.value

internal inline fun MutableState<String>.setWidth(width: String) {
    value = width
}

private fun createCyclesState(prefs: SharedPreferences): MutableState<String> =
    mutableStateOf(prefs.getString(PREF_CYCLES, "") ?: "")

private inline fun readCycles(cycles: MutableState<String>): String = cycles.value

internal inline fun MutableState<String>.setCycles(cycles: String) {
    value = cycles
}

private fun createFeedState(prefs: SharedPreferences): MutableState<String> =
    mutableStateOf(prefs.getString(PREF_FEED, "") ?: "")

private inline fun readFeed(feed: MutableState<String>): String = feed.value

internal inline fun MutableState<String>.setFeed(feed: String) {
    value = feed
}

/**
 * coerceIn keeps the index in 0..3, because runCalculation uses it directly as
 * densities[material]; a stored 7 becomes 3 and a stored -1 becomes 0.
 */
private fun createMaterialState(prefs: SharedPreferences): MutableIntState =
    mutableIntStateOf(prefs.getInt(PREF_MATERIAL, 0).coerceIn(0, 3))

private inline fun readMaterial(material: MutableIntState): Int = material.intValue

internal inline fun MutableIntState.setMaterial(material: Int) {
    intValue = material
}

/**
 * runCalculation and onInputChanged write an empty string here to clear a previous message.
 */
private fun createErrorState(): MutableState<String> = mutableStateOf("")

private inline fun MutableState<String>.readError(): String = value

private inline fun setError(state: MutableState<String>, error: String) {
    state.value = error
}

/**
 * Help starts closed; setHelp(…, false) is the only write in this file.
 */
private fun createHelpState(): MutableState<Boolean> = mutableStateOf(false)

private inline fun MutableState<Boolean>.readHelp(): Boolean = value

internal inline fun setHelp(state: MutableState<Boolean>, help: Boolean) {
    state.value = help
}

/**
 * Starts false; runCalculation sets it true only after a successful mode-1 run with saveToMachine
 * checked.
 */
private fun createAssignRequestedState(): MutableState<Boolean> = mutableStateOf(false)

private inline fun MutableState<Boolean>.readAssignRequested(): Boolean = value

internal inline fun setAssignRequested(state: MutableState<Boolean>, assignRequested: Boolean) {
    state.value = assignRequested
}

/**
 * Unlike the form fields, this flag is not read from SharedPreferences and starts unchecked each
 * time it is created.
 */
private fun createSaveToMachineState(): MutableState<Boolean> = mutableStateOf(false)

private inline fun readSaveToMachine(saveToMachine: MutableState<Boolean>): Boolean = saveToMachine.value

private inline fun setSaveToMachine(state: MutableState<Boolean>, saveToMachine: Boolean) {
    state.value = saveToMachine
}

/**
 * Holds the index of the highlighted field (0 core to 5 feed, as listed in runCalculation) or null
 * when no field is marked.
 */
private inline fun MutableState<Int?>.readInvalidField(): Int? = value

private inline fun setInvalidField(state: MutableState<Int?>, fieldId: Int?) {
    state.value = fieldId
}

/**
 * The attempt counter only goes up, by one per failed validation in runCalculation.
 */
private inline fun readValidationAttempt(validationAttempt: MutableIntState): Int = validationAttempt.intValue

private inline fun setValidationAttempt(state: MutableIntState, attempt: Int) {
    state.intValue = attempt
}

private inline fun MutableState<Boolean>.readValidationFlash(): Boolean = value

private inline fun MutableState<Boolean>.writeValidationFlash(flash: Boolean) {
    value = flash
}

/**
 * Resets the error text, the field highlight and any pending assign request together, so a value
 * entered after a failed or finished run does not keep the old markers.
 */
internal fun onInputChanged(
    error: MutableState<String>,
    invalidField: MutableState<Int?>,
    assignRequested: MutableState<Boolean>,
) {
    setError(error, "")
    setInvalidField(invalidField, null)
    setAssignRequested(assignRequested, false)
}

// Accepts a comma as decimal separator; only finite positive values count as numbers.
private fun parseNumber(raw: String): Double? =
    raw.trim()
        .replace(',', '.')
        .toDoubleOrNull()
        ?.takeIf { it.isFinite() && it > 0.0 }

/**
 * Locale.GERMANY uses '.' for grouping and ',' as decimal mark; formatNumber(1234.56) gives
 * "1.234,6" and formatNumber(1234.56, 0) gives "1.235".
 */
private fun formatNumber(
    value: Double,
    digits: Int = 1,
): String = "%,.${digits}f".format(Locale.GERMANY, value)

@Composable
internal fun rollAppBody(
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
    easterEgg: EasterEggState?,
    help: MutableState<Boolean>,
    invalidField: MutableState<Int?>,
    fieldView: List<BringIntoViewRequester>,
    fieldFocus: List<FocusRequester>,
    materials: List<String>,
    build: MutableState<String>,
    densities: List<Double>,
    validationAttempt: MutableIntState,
    validationFlash: MutableState<Boolean>,
) {
    // safeDrawingPadding keeps the content out of system bars and cutouts, and imePadding adds
    // space for the soft keyboard, so the form stays above the keyboard while typing.
    BoxWithConstraints(
        modifier = Modifier.safeDrawingPadding().imePadding(),
    ) {
        RollAppBoxContent(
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
        )
    }
}

// Click and change handlers for the roll calculation form, the calculation run itself and the
// help button.
internal fun onSaveToMachineChanged(
    saveToMachine: MutableState<Boolean>,
    assignRequested: MutableState<Boolean>,
    checked: Boolean,
) {
    // Unchecking also withdraws a pending assign request; checking does not raise one, because
    // only a successful mode-1 run in runCalculation does that.
    setSaveToMachine(saveToMachine, checked)
    if (!checked) setAssignRequested(assignRequested, false)
}

internal fun runCalculation(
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
    // Any earlier request is dropped first, so a run that fails validation or the range check
    // never leaves one pending.
    setAssignRequested(assignRequested, false)
    // All six fields are parsed in both modes; a null only counts if that field is in the current
    // mode's required list below.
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
    // firstOrNull reports the first missing field in list order; in mode 1 with build empty and
    // feed "0", index 1 is marked, not 5. Width is only required in mode 0, and cycles and feed
    // only in mode 1.
    if (invalidRequiredField != null) {
        setInvalidField(invalidField, invalidRequiredField)
        // Incrementing makes the counter change on every failed try, even when invalidField keeps
        // the same index and so would not change by itself.
        setValidationAttempt(validationAttempt, readValidationAttempt(validationAttempt) + 1)
        setError(error, "Bitte einen Wert gr\u00f6\u00dfer als 0 eingeben.")
        return
    }
    setInvalidField(invalidField, null)

    // Focus and keyboard are released only after validation passes, so on failure the keyboard
    // stays up for correcting the marked field.
    focus.clearFocus()
    keyboard?.hide()

    // These !! cannot fail here: core, build and thickness are required in both modes and were
    // checked non-null above.
    val length = RollCalculator.lengthMm(
        coreValue!!,
        buildValue!!,
        thicknessValue!!,
    )
    val resultMode = readMode(mode)
    val resultValue = if (resultMode == 0) {
        // widthValue is non-null here because width is required in mode 0; the density is picked
        // by the coerced material index.
        RollCalculator.weightKg(
            length,
            widthValue!!,
            thicknessValue,
            densities[readMaterial(material)],
        )
    } else {
        // cyclesValue and feedValue are required in mode 1, so they are non-null in this branch.
        RollCalculator.minutes(length, cyclesValue!!, feedValue!!)
    }

    // Infinite or NaN results, a weight or minute count above 1e9, or a length above 1e12 (as
    // returned by lengthMm) show an error, and nothing is published.
    if (!length.isFinite() || !resultValue.isFinite() || resultValue > 1e9 || length > 1e12) {
        setError(error, "Bitte Ma\u00dfe und Einheiten pr\u00fcfen.")
        return
    }

    setError(error, "")

    val calculatedAt = System.currentTimeMillis()
    val completedAt: Long
    val valueText: String
    val parameterText: String
    val resultText: String
    val detailsText: String
    // Both branches fill all five texts and completedAt, so the ResultSnapshot below is always
    // fully set.
    if (resultMode == 0) {
        detailsText = "${formatNumber(RollCalculator.lengthMeters(length))} m Folie"
        // Mode 0 has no run time, so the end stays 0 and valueText holds the weight text.
        completedAt = 0L
        valueText = "${formatNumber(resultValue, 0)} kg"
        parameterText = ""
        resultText = ""
    } else {
        // toLong truncates the minutes; 125.9 becomes 125 and reads "2 Std. 5 min", while 59.9
        // becomes 59 and reads "59 min".
        val totalMinutes = resultValue.toLong()
        valueText = when {
            totalMinutes < 60 -> "${totalMinutes} min"
            else -> "${totalMinutes / 60} Std. ${(totalMinutes % 60)} min"
        }
        detailsText = "${formatNumber(RollCalculator.lengthMeters(length))} m Folie"
        // The end time is the calculation time plus whole minutes in milliseconds; 125 minutes
        // adds 7,500,000 ms.
        completedAt = calculatedAt + totalMinutes * 60_000
        // The parameter text repeats the raw input strings, not the parsed numbers, so "12,5"
        // appears exactly as typed.
        parameterText = "D1: ${readCore(core)} mm \u00b7 D2: ${readBuild(build)} cm\n" +
            "Foliendicke: ${readThickness(thickness)} \u00b5m\n" +
            "Taktzahl: ${readCycles(cycles)} Takte/min \u00b7 Vorschub: ${readFeed(feed)} mm/Takt"
        resultText = "Folienl\u00e4nge: ${formatNumber(RollCalculator.lengthMeters(length))} m\n" +
            "Laufzeit: $valueText"
        // An assign request is raised only here, in mode 1, and only when saving to a machine is
        // checked.
        setAssignRequested(assignRequested, readSaveToMachine(saveToMachine))
    }

    // Publishing is the only output of a run and is reached only after validation and the range
    // check have both passed.
    results.publish(
        ResultSnapshot(
            resultMode,
            valueText,
            detailsText,
            calculatedAt,
            completedAt,
            parameterText,
            resultText,
        ),
    )
}

internal fun dismissAssignRequest(assignRequested: MutableState<Boolean>) = setAssignRequested(assignRequested, false)

private fun dismissHelp(help: MutableState<Boolean>) = setHelp(help, false)

@Composable
private fun CloseHelpButton(help: MutableState<Boolean>) {
    // Closes help the same way dismissHelp does, by writing false to the help state.
    TextButton(onClick = { setHelp(help, false) }) { Text("X") }
}

// The RollDiagram composable lays out a row with a drawn roll canvas and a column of three labels.

@Composable
fun RollDiagram() {
    // Colors are read here in the composable scope because the Canvas draw lambda is not
    // composable and cannot read blue and the others itself; the captured values are passed
    // into drawRollDiagram.
    val diagramBlue = blue
    val diagramPurple = purple
    val diagramMint = mint
    val diagramBg = bg
    Row(
        modifier = Modifier.fillMaxWidth()
            .raisedPanel(22.dp, purple)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Roll cross-section with the D1/D2 markings
        Canvas(
            Modifier.size(88.dp).semantics {
                // The drawn rings and labels carry no accessibility text, so the meaning of D1 and
                // D2 is given to screen readers here.
                contentDescription =
                    "D1: Hülsendurchmesser. D2: Wickeldicke von der Hülse bis zum Rollenrand."
            }
        ) {
            drawRollDiagram(diagramBlue, diagramBg, diagramPurple, diagramMint)
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Maße der Rolle", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("D1   Hülsendurchmesser", fontSize = 15.sp, color = purple)
            Text("D2   Wickeldicke", fontSize = 15.sp, color = mint)
        }
    }
}

private fun DrawScope.drawRollDiagram(
    diagramBlue: Color,
    diagramBg: Color,
    diagramPurple: Color,
    diagramMint: Color,
) {
    // The centre and a radius of 44% of the width assume a square canvas; the Canvas is sized to
    // 88 dp by 88 dp.
    val c = Offset(size.width / 2f, size.height / 2f)
    val r = size.width * 0.44f
    drawCircle(color = diagramBlue.copy(alpha = 0.11f), radius = r, center = c)
    val sw = 1.dp.toPx()
    // Nine rings shrink by 6.5% of r each, so the innermost sits at r·(1 − 8·0.065) = 0.48r, while
    // alpha rises from 0.15 to 0.35 towards the centre.
    for (i in 0 until 9) {
        drawCircle(
            color = diagramBlue.copy(alpha = 0.15f + i * 0.025f),
            radius = r - i * r * 0.065f,
            center = c,
            style = Stroke(width = sw),
        )
    }
    // A background-coloured disc at 0.28r covers the translucent fill so the core reads as empty,
    // and the purple outline marks its edge.
    drawCircle(color = diagramBg, radius = r * 0.28f, center = c)
    drawCircle(color = diagramPurple, radius = r * 0.28f, center = c, style = Stroke(width = 3.dp.toPx()))
    // The mint line runs from just outside the core (0.3r) to the rim, marking the wound thickness
    // labelled D2.
    drawLine(
        color = diagramMint,
        start = Offset(c.x + r * 0.3f, c.y),
        end = Offset(c.x + r, c.y),
        strokeWidth = 3.dp.toPx(),
        cap = StrokeCap.Round,
    )
    // The purple line spans 0.52r across the centre, just inside the 0.28r core circle, marking
    // the core diameter D1.
    drawLine(
        color = diagramPurple,
        start = Offset(c.x - r * 0.26f, c.y),
        end = Offset(c.x + r * 0.26f, c.y),
        strokeWidth = 2.dp.toPx(),
    )
    // The labels use an android.graphics.Paint on the native canvas; this Paint is rebuilt on
    // every draw pass.
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        textSize = 12.dp.toPx()
        textAlign = Paint.Align.CENTER
    }
    p.color = diagramPurple.toArgb()
    // D1 is centred below the core at 0.68r; D2 sits above the mint line at 0.64r, raised by 6 dp.
    drawContext.canvas.nativeCanvas.drawText("D1", c.x, c.y + r * 0.68f, p)
    p.color = diagramMint.toArgb()
    drawContext.canvas.nativeCanvas.drawText("D2", c.x + r * 0.64f, c.y - 6.dp.toPx(), p)
}

/** Raised panel showing the current time (HH:mm), refreshed on every full second. */
@Composable
internal fun HeaderClock(
    width: Dp = 112.dp,
) {
    // The formatter is remembered so recompositions reuse the same instance.
    val clockTimeFormatter = remember { DateTimeFormatter.ofPattern("HH:mm", Locale.GERMANY) }
    // The time is computed up front, so the first frame already shows it before the effect starts.
    var timeText by remember { mutableStateOf(LocalDateTime.now().format(clockTimeFormatter)) }
    // LaunchedEffect(Unit) starts once when the clock enters composition and is cancelled when it
    // leaves, which ends the loop.
    LaunchedEffect(Unit) {
        while (true) {
            timeText = LocalDateTime.now().format(clockTimeFormatter)
            // wait until the next full second
            val untilNext = 1000L - (System.currentTimeMillis() % 1000L)
            delay(untilNext)
        }
    }
    BoxWithConstraints(
        modifier = Modifier
            .width(width)
            .height(48.dp)
            .raisedPanel(12.dp, blue)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        val fontScale = LocalDensity.current.fontScale
        // Inside the 8 dp padding the default 112 dp width leaves 96 dp, giving 96 / 3.2 = 30 sp
        // at font scale 1 and about 23.1 sp at 1.3. Dividing by fontScale keeps the drawn size
        // from growing with the system font setting.
        val fontSize = min(30f, maxWidth.value / (3.2f * fontScale)).sp
        Text(
            text = timeText,
            color = blue,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            softWrap = false,
            maxLines = 1,
        )
    }
}

@Preview(showBackground = true, showSystemUi = true)
@Composable
fun CalculatorPreview() {
    // The preview content is rendered inside ZbvTheme.
    ZbvTheme {
        ComposableSingletonsMainActivityKt.rollAppPreview()
    }
}
