package com.example.benytest

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay

// ----------------- UI -----------------
internal data class EasterEggState(
    val triggerToken: () -> Long,
    val visible: () -> Boolean,
    val onVisibleChange: (Boolean) -> Unit,
)

@Composable
internal fun RollApp(
    openMachinesToken: Long = 0L,
    easterEgg: EasterEggState? = null,
    previewMode: Int? = null,
    resetD2Token: Long = 0L,
    session: ResultSession? = null,
) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("zbv", Context.MODE_PRIVATE) }
    var mode by rememberSaveable { mutableIntStateOf(previewMode ?: prefs.getInt("mode", 0)) }
    var core by rememberSaveable { mutableStateOf(prefs.getString("core", "") ?: "") }
    /**
     * Unlike the other fields this is not saveable, so after process recreation it is reloaded
     * from prefs, not from saved state.
     */
    var build by remember { mutableStateOf(prefs.getString("build", "") ?: "") }
    var thickness by rememberSaveable { mutableStateOf(prefs.getString("thickness", "") ?: "") }
    var width by rememberSaveable { mutableStateOf(prefs.getString("width", "") ?: "") }
    var cycles by rememberSaveable { mutableStateOf(prefs.getString("cycles", "") ?: "") }
    var feed by rememberSaveable { mutableStateOf(prefs.getString("feed", "") ?: "") }
    var material by rememberSaveable { mutableIntStateOf(prefs.getInt("material", 0)) }
    /**
     * A session passed in by the caller wins over the locally remembered one, so results survive
     * outside this composable.
     */
    val results = session ?: remember { ResultSession() }
    val lastResult = results.result
    val resultView = remember { BringIntoViewRequester() }
    var error by rememberSaveable { mutableStateOf("") }
    var help by rememberSaveable { mutableStateOf(false) }
    var assignRequested by rememberSaveable { mutableStateOf(false) }
    var saveToMachine by rememberSaveable { mutableStateOf(false) }

    /**
     * Only a changed token above 0 switches to mode 2; recomposing with the same value does
     * nothing.
     */
    LaunchedEffect(openMachinesToken) {
        if (openMachinesToken > 0L) mode = 2
    }

    /**
     * Densities pair with materials by index, so both lists must keep the same order and length.
     */
    val materials = listOf("PP", "PET", "PS", "PVC")
    val densities = listOf(0.91, 1.35, 1.05, 1.4)
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    /**
     * Six requesters, one per input field; invalidField must be an index in 0..5.
     */
    val fieldFocus = remember { List(6) { FocusRequester() } }
    val fieldView = remember { List(6) { BringIntoViewRequester() } }
    var invalidField by remember { mutableStateOf<Int?>(null) }
    var validationAttempt by remember { mutableIntStateOf(0) }
    var validationFlash by remember { mutableStateOf(false) }

    // Briefly flash the form and move focus to the first invalid field
    LaunchedEffect(validationAttempt) {
        // The first attempt is 1; the initial 0 run does nothing, so the form never flashes on
        // first show.
        if (validationAttempt > 0) {
            validationFlash = true
            invalidField?.let { index ->
                fieldFocus[index].requestFocus()
                keyboard?.show()
                fieldView[index].bringIntoView()
            }
            // Focus and scroll happen first so the flash ends at the invalid field; the 300 ms
            // sets how long the flash lasts.
            delay(300)
            validationFlash = false
        }
    }

    /**
     * Any edit drops the old error, the invalid-field marker and a pending assign request, so a
     * stale error never stays on an edited form.
     */
    fun changed() {
        error = ""
        invalidField = null
        assignRequested = false
    }

    /**
     * Token 0 is the default and means no reset; each larger new value clears the build field
     * once.
     */
    LaunchedEffect(resetD2Token) {
        if (resetD2Token > 0L) {
            build = ""
            changed()
        }
    }

    // Persist the form whenever one of its values changes
    LaunchedEffect(mode, core, build, thickness, width, cycles, feed, material) {
        // apply() writes asynchronously; every key is rewritten on each change, so prefs always
        // match the current form.
        prefs.edit()
            .putInt("mode", mode)
            .putInt("material", material)
            .putString("core", core)
            .putString("build", build)
            .putString("thickness", thickness)
            .putString("width", width)
            .putString("cycles", cycles)
            .putString("feed", feed)
            .apply()
    }

    Surface(modifier = Modifier.fillMaxSize(), color = getBg()) {
    }

    if (help) {
        DepthDialog(
            { help = false },
            { },
            { },
            { TextButton(onClick = { help = false }) { Text(stringResource(android.R.string.ok)) } },
        )
    }
}

internal class ResultSession {
    var result: ResultSnapshot? by mutableStateOf(null)
    var contentVisible: MutableState<Boolean>? = null

    /**
     * Also drives the shared visibility flag, if one is attached: true when a snapshot is set,
     * false when cleared with null.
     */
    fun replace(snapshot: ResultSnapshot?) {
        result = snapshot
        contentVisible?.value = snapshot != null
    }
}
internal data class ResultSnapshot(
    val mode: Int,
    val materialLabel: String,
    val densityAverage: Double,
    val diameterLabel: String,
    val core: Double,
    val thickness: Double,
    val width: Double,
    val cycles: Double,
    val feed: Double,
    val speed: Double,
    val mass: Double,
    val build: Double?,
    val loadKg: Double?,
    val loadN: Double?,
    val tauMpa: Double?,
    val suggested: Suggested?,
)

private typealias Suggested = com.example.benytest.TwoRollCalculator.FindWidth.Suggested
