/*
 * Hosts the Compose screen of a calculator with three tabs: weight, runtime and machines. The
 * activity turns outside events into counters: a real stop bumps the D2 reset counter, and an
 * intent with openMachines bumps the open-machines counter. RollApp reacts to each new value in a
 * LaunchedEffect. RollApp owns the form state, loads it from the "zbv" preferences, writes it back
 * on every change and passes the states to the body. Edits store the text and call onInputChanged;
 * the calculate button hands everything to runCalculation, and a rise in validationAttempt makes
 * RollApp flash the form and focus invalidField.
 */
package com.example.benytest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Events are exposed as Compose state counters instead of callbacks. Each increment changes a
 * value read in setContent, so the effect keyed on it runs again even when the same event repeats.
 */
class MainActivity : ComponentActivity() {

    /**
     * Starts at 0 in every new activity instance, and RollApp ignores 0, so a recreated activity
     * does not clear D2 on its own.
     */
    private val clearD2Token = mutableLongStateOf(0L)
    private val openMachinesToken = mutableLongStateOf(0L)
    /**
     * Assigned in onCreate from the activity's ViewModelProvider, so the same instance outlives
     * configuration changes. Reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var easterEgg: EasterEggState

    override fun onStop() {
        // A configuration change also stops the activity. Skipping it here keeps the typed D2
        // value, which the recreated composition reloads from the "build" preference.
        if (!isChangingConfigurations) {
            // apply() writes in the background. The counter bump below also empties the on-screen
            // field, and RollApp's persist effect then stores an empty "build" again.
            getSharedPreferences("zbv", MODE_PRIVATE).edit().remove("build").apply()
            clearD2Token.longValue++
        }
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent, so later reads of intent see the extras of the newest
        // launch rather than the first one.
        setIntent(intent)
        // Every matching intent increments the counter, so the machines tab opens again even if
        // the user left it after an earlier launch.
        if (intent.getBooleanExtra("openMachines", false)) openMachinesToken.longValue += 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Open the machine list when launched with the openMachines extra; a recreated activity
        // keeps the tab restored from its saved state.
        if (savedInstanceState == null && intent.getBooleanExtra("openMachines", false)) openMachinesToken.longValue += 1
        // Both objects come from the activity's ViewModelProvider, so the easter-egg state and the
        // last result survive rotation. RollApp reads the result through session.result.
        easterEgg = ViewModelProvider(this).get(EasterEggState::class.java)
        val results = ViewModelProvider(this).get(ResultSession::class.java)
        // Opts the window out of the platform's automatic dark theming, so the app's own palette
        // is drawn unchanged.
        window.decorView.isForceDarkAllowed = false
        // Draws the content behind transparent system bars; the dark style keeps the bar icons
        // light.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // The counters' longValue is read inside the composition, so each increment recomposes
        // RollApp with the new token.
        setContent {
            ZbvTheme {
                RollApp(
                    openMachinesToken = openMachinesToken.longValue,
                    easterEgg = easterEgg,
                    resetD2Token = clearD2Token.longValue,
                    session = results,
                )
            }
        }
    }
}

// ----------------- UI -----------------
@Composable
internal fun RollApp(
    openMachinesToken: Long = 0L,
    easterEgg: EasterEggState? = null,
    previewMode: Int? = null,
    resetD2Token: Long = 0L,
    session: ResultSession? = null,
) {
    val context = LocalContext.current
    // Every field starts from its stored value in "zbv", with an empty string or 0 for missing
    // keys. The persist effect below writes the values back.
    val prefs = remember { context.getSharedPreferences("zbv", Context.MODE_PRIVATE) }
    // previewMode wins over the stored mode. The mode indexes are 0 weight, 1 runtime and 2
    // machines, in the same order as the tabs in the body.
    val modeState = rememberSaveable { mutableIntStateOf(previewMode ?: prefs.getInt("mode", 0)) }
    var mode by modeState
    val coreState = rememberSaveable { mutableStateOf(prefs.getString("core", "") ?: "") }
    var core by coreState
    // Unlike the other fields, D2 uses remember rather than rememberSaveable. After recreation it
    // is read from preferences again, and onStop removes that key on a real stop, so D2 survives
    // rotation but not leaving the app.
    val buildState = remember { mutableStateOf(prefs.getString("build", "") ?: "") }
    var build by buildState
    val thicknessState = rememberSaveable { mutableStateOf(prefs.getString("thickness", "") ?: "") }
    var thickness by thicknessState
    val widthState = rememberSaveable { mutableStateOf(prefs.getString("width", "") ?: "") }
    var width by widthState
    val cyclesState = rememberSaveable { mutableStateOf(prefs.getString("cycles", "") ?: "") }
    var cycles by cyclesState
    val feedState = rememberSaveable { mutableStateOf(prefs.getString("feed", "") ?: "") }
    var feed by feedState
    val materialState = rememberSaveable { mutableIntStateOf(prefs.getInt("material", 0)) }
    var material by materialState
    // Without a session, as in previews, a local ResultSession is kept for the lifetime of the
    // composition in place of the activity-scoped one.
    val results = session ?: remember { ResultSession() }
    val lastResult = results.result
    // Attached to the result card; bringResultIntoView uses it to scroll the card on screen after
    // a new result.
    val resultView = remember { BringIntoViewRequester() }
    val errorState = rememberSaveable { mutableStateOf("") }
    var error by errorState
    val helpState = rememberSaveable { mutableStateOf(false) }
    var help by helpState
    val assignRequestedState = rememberSaveable { mutableStateOf(false) }
    var assignRequested by assignRequestedState
    val saveToMachineState = rememberSaveable { mutableStateOf(false) }
    var saveToMachine by saveToMachineState

    LaunchedEffect(openMachinesToken) {
        // Only positive tokens switch tabs, because 0 is the starting value. The effect is keyed
        // on the value, so every increment selects the machines tab again.
        if (openMachinesToken > 0L) mode = 2
    }

    // materials and densities are parallel lists: the selected material index picks both the label
    // and the density. For example, index 1 gives PET and 1.35.
    val materials = listOf("PP", "PET", "PS", "PVC")
    val densities = listOf(0.91, 1.35, 1.05, 1.4)
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Six requesters in each list, indexed like the fields: 0 D1, 1 D2, 2 width, 3 thickness, 4
    // cycles, 5 feed. invalidField holds one of these indexes or null.
    val fieldFocus = remember { List(6) { FocusRequester() } }
    val fieldView = remember { List(6) { BringIntoViewRequester() } }
    val invalidFieldState = remember { mutableStateOf<Int?>(null) }
    var invalidField by invalidFieldState
    // A counter rather than a flag, so two failed attempts in a row both restart the effect below;
    // 0 means no attempt yet.
    val validationAttemptState = remember { mutableIntStateOf(0) }
    var validationAttempt by validationAttemptState
    val validationFlashState = remember { mutableStateOf(false) }
    var validationFlash by validationFlashState

    // Briefly flash the form and move focus to the first invalid field
    LaunchedEffect(validationAttempt) {
        // A new attempt cancels a running flash, and the new run sets the flag again. The flash
        // therefore ends 300 ms after the latest attempt has finished scrolling to its field.
        if (validationAttempt > 0) {
            validationFlash = true
            // Focus, keyboard and scrolling happen only when a field index is set; otherwise the
            // form only flashes. bringIntoView suspends until the scroll is done, so the delay
            // starts after it.
            invalidField?.let { index ->
                fieldFocus[index].requestFocus()
                keyboard?.show()
                fieldView[index].bringIntoView()
            }
            delay(300)
            validationFlash = false
        }
    }

    // Any edit drops the shown error, the highlighted field and a pending assignment request; the
    // D2 reset effect below uses this.
    fun changed() {
        error = ""
        invalidField = null
        assignRequested = false
    }

    LaunchedEffect(resetD2Token) {
        // Clears D2 after MainActivity reports a real stop. 0 is skipped, so the first composition
        // of a new activity keeps what the preferences hold.
        if (resetD2Token > 0L) {
            build = ""
            changed()
        }
    }

    // Persist the form whenever one of its values changes
    LaunchedEffect(mode, core, build, thickness, width, cycles, feed, material) {
        // Runs on the first composition and again whenever one of the keyed values changes. Error,
        // help and the result are not among the keys, so none of them is stored here.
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

    Surface(modifier = Modifier.fillMaxSize(), color = bg) {
        // The states are passed as state objects rather than plain values, so the body can both
        // read and change them.
        rollAppBody(
            lastResult = lastResult,
            results = results,
            resultView = resultView,
            assignRequested = assignRequestedState,
            core = coreState,
            thickness = thicknessState,
            width = widthState,
            cycles = cyclesState,
            feed = feedState,
            mode = modeState,
            error = errorState,
            focus = focus,
            keyboard = keyboard,
            material = materialState,
            saveToMachine = saveToMachineState,
            resetD2Token = resetD2Token,
            easterEgg = easterEgg,
            help = helpState,
            invalidField = invalidFieldState,
            fieldView = fieldView,
            fieldFocus = fieldFocus,
            materials = materials,
            build = buildState,
            densities = densities,
            validationAttempt = validationAttemptState,
            validationFlash = validationFlashState,
        )
    }

    // The dialog is composed only while help is true; dismissing it and pressing the close button
    // both set help back to false.
    if (help) {
        DepthDialog(
            { help = false },
            ComposableSingletonsMainActivityKt.helpTitle,
            ComposableSingletonsMainActivityKt.helpContent,
            { TextButton(onClick = { help = false }, content = ComposableSingletonsMainActivityKt.closeButtonText) },
        )
    }
}

/**
 * Content of the BoxWithConstraints in RollApp: the mode tabs, the parameter panels, the result
 * panel, the calculate button, the machine section and the credit line.
 */
@Composable
internal fun BoxWithConstraintsScope.RollAppBoxContent(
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
    val wide = maxWidth > 600.dp
    val contentScroll = rememberScrollState()
    // The 40 dp bottom padding sits outside the scroll, so the scrolling column ends above the
    // strip where AppCredit is drawn at the bottom of the box.
    Column(
        modifier = Modifier
            // Centered column, at most 640 dp wide.
            .widthIn(max = 640.dp)
            .align(Alignment.TopCenter)
            .fillMaxWidth()
            .fillMaxHeight()
            .padding(bottom = 40.dp)
            .verticalScroll(contentScroll)
            .padding(horizontal = 22.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Gives the header its own width constraints; EasterEggHeader sizes its logo, clock and
        // help button from that maxWidth.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            EasterEggHeader(easterEgg, help)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .raisedPanel(14.dp)
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Mode tabs: weight, runtime and machines.
            listOf("Gewicht", "Laufzeit", "Maschinen").forEachIndexed { entry, label ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .then(
                            // Raise only the selected tab.
                            if (mode.intValue == entry) {
                                // The selected tab gets the raised panel, which clips to the
                                // same 12 dp shape. The other tabs only clip, so their click
                                // ripple stays inside the rounded shape.
                                Modifier.raisedPanel(12.dp, blue)
                            } else {
                                Modifier.clip(RoundedCornerShape(12.dp))
                            }
                        )
                        .clickable {
                            // The tab index becomes the new mode, and the handler passes error,
                            // invalidField and assignRequested on to onInputChanged.
                            selectMode(entry, mode, error, invalidField, assignRequested)
                        }
                        .heightIn(min = 48.dp)
                        .padding(vertical = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        // The drawables are picked by the same index as the labels, so both lists
                        // must keep the same order.
                        Icon(
                            painter = painterResource(
                                listOf(R.drawable.ic_ui_weight, R.drawable.ic_ui_timer, R.drawable.ic_ui_machine)[entry]
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            tint = if (mode.intValue == entry) blue else muted,
                        )
                        Text(
                            label,
                            color = if (mode.intValue == entry) blue else muted,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
        // The machines tab (2) shows none of the form, the result or the calculate button. Only
        // the header, the tabs and the machine section below remain.
        if (mode.intValue != 2) {
            // Before any result the diagram fills this slot; once a result exists, the card takes
            // its place.
            if (lastResult == null) {
                RollDiagram()
            } else {
                // Bring the result card into view whenever the result revision changes.
                LaunchedEffect(results.revision) {
                    // Keyed on revision rather than the snapshot, so each new calculation scrolls
                    // again. The helper waits 300 ms before scrolling.
                    bringResultIntoView(resultView)
                }
                // Closing the card dismisses the session's result and sets assignRequested to
                // false.
                ResultPanel(
                    lastResult,
                    Modifier.bringIntoViewRequester(resultView),
                ) { dismissResults(results, assignRequested) }
            }
            Column(
                modifier = Modifier.fillMaxWidth().raisedPanel(22.dp).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Folienparameter", color = blue, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // The material choice is shown only in mode 0.
                if (mode.intValue == 0) {
                    Text("Folientyp", color = muted, fontSize = 15.sp)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each tile's index is the material index stored in the form, the same one
                        // used to pick from densities.
                        materials.forEachIndexed { entry, description ->
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .choiceTile(material.intValue == entry)
                                    .clickable {
                                        selectMaterial(entry, material, error, invalidField, assignRequested)
                                    }
                                    .padding(vertical = 12.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    description,
                                    color = if (material.intValue == entry) blue else muted,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each field links its own index in fieldView and fieldFocus. It shows the
                    // error style when invalidField equals that index, so the validation effect
                    // can reach it.
                    NumberField("Hülse D1", "mm", core.value, "90", Modifier.weight(1f).bringIntoViewRequester(fieldView[0]), fieldFocus[0], invalidField.value == 0) { coreChanged(core, error, invalidField, assignRequested, it) }
                    NumberField("Wickeldicke D2", "cm", build.value, "10", Modifier.weight(1f).bringIntoViewRequester(fieldView[1]), fieldFocus[1], invalidField.value == 1) { buildChanged(build, error, invalidField, assignRequested, it) }
                }
                // In weight mode width and thickness share a row; in runtime mode thickness takes
                // the whole row.
                if (mode.intValue == 0) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        NumberField("Folienbreite", "mm", width.value, "500", Modifier.weight(1f).bringIntoViewRequester(fieldView[2]), fieldFocus[2], invalidField.value == 2) { widthChanged(width, error, invalidField, assignRequested, it) }
                        NumberField("Foliendicke", "\u00b5m", thickness.value, "300", Modifier.weight(1f).bringIntoViewRequester(fieldView[3]), fieldFocus[3], invalidField.value == 3) { thicknessChanged(thickness, error, invalidField, assignRequested, it) }
                    }
                } else {
                    // Uses index 3, like the weight-mode thickness field. Only one of the two is
                    // composed at a time, so the requesters are never attached twice.
                    NumberField("Foliendicke", "\u00b5m", thickness.value, "300", Modifier.fillMaxWidth().bringIntoViewRequester(fieldView[3]), fieldFocus[3], invalidField.value == 3) { thicknessChanged(thickness, error, invalidField, assignRequested, it) }
                }
            }
            // The machine parameters and the save option appear only in runtime mode.
            if (mode.intValue == 1) {
                Column(
                    modifier = Modifier.fillMaxWidth().raisedPanel(22.dp).padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Maschinenparameter", color = purple, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        NumberField("Taktzahl", "Takte/min", cycles.value, "20", Modifier.weight(1f).bringIntoViewRequester(fieldView[4]), fieldFocus[4], invalidField.value == 4) { cyclesChanged(cycles, error, invalidField, assignRequested, it) }
                        NumberField("Vorschub", "mm/Takt", feed.value, "200", Modifier.weight(1f).bringIntoViewRequester(fieldView[5]), fieldFocus[5], invalidField.value == 5) { feedChanged(feed, error, invalidField, assignRequested, it) }
                    }
                    // Toggling anywhere in the row sends the new value to onSaveToMachineChanged
                    // together with assignRequested.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .toggleable(
                                value = saveToMachine.value,
                                role = Role.Checkbox,
                                onValueChange = { onSaveToMachineChanged(saveToMachine, assignRequested, it) },
                            )
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The whole row toggles, so the checkbox itself has no handler.
                        Checkbox(checked = saveToMachine.value, onCheckedChange = null)
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text("Für Maschine speichern", color = blue, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                            Text("Erinnerung 15 min vor Ende", color = muted, fontSize = 13.sp)
                        }
                    }
                }
            }
            RaisedActionButton(
                {
                    // Receives the session, the field texts, mode and material. It also receives
                    // the invalidField, validationAttempt and error states, which drive RollApp's
                    // validation effect and the error text below.
                    runCalculation(focus, keyboard, densities, results, assignRequested, core, build, thickness, width, cycles, feed, mode, invalidField, validationAttempt, error, material, saveToMachine)
                },
                Modifier.fillMaxWidth().heightIn(min = 58.dp),
                errorFlash = validationFlash.value,
                content = ComposableSingletonsMainActivityKt.calculateButtonContent,
            )
            // Shown only while the error state is non-empty, and only outside the machines tab.
            if (error.value.isNotEmpty()) {
                Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 16.sp)
            }
        }
        // Only machine-mode results with an end time can be saved for a machine.
        val calculation = if (saveToMachine.value && lastResult != null && lastResult.mode == 1 && lastResult.endAt > 0L) {
            // A runtime result with endAt above 0 and the save box ticked becomes a calculation. A
            // weight result, an unticked box or an endAt of 0 gives null.
            MachineCalculation(lastResult.calculatedAt, lastResult.endAt, lastResult.parameters, lastResult.machineResult)
        } else {
            null
        }
        // Composed in every mode, outside the form block. It receives saveToMachine &&
        // assignRequested, a dismiss handler, whether mode is 2, and the D2 reset token.
        MachineSection(
            calculation,
            saveToMachine.value && assignRequested.value,
            { dismissAssignRequest(assignRequested) },
            mode.intValue == 2,
            resetD2Token = resetD2Token,
        )
    }
    // Drawn over the bottom of the outer box with the page background, so scrolled content does
    // not show through behind it.
    AppCredit(
        Modifier
            .widthIn(max = 640.dp)
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .background(bg)
            .padding(horizontal = 22.dp, vertical = 8.dp)
    )
}

// Logo, clock and help area of the top-level layout, plus the handlers for the input fields.
@Composable
private fun BoxWithConstraintsScope.EasterEggHeader(easterEgg: EasterEggState?, helpState: MutableState<Boolean>) {
        // The sizes follow the available width but are clamped. At 320 dp the logo is 41.6 dp, the
        // clock 99.2 dp and the help button 28.8 dp; at 400 dp they reach their maxima of 46, 112
        // and 36 dp.
        val headerLogo = (maxWidth * 0.13f).coerceIn(30.dp, 46.dp)
        val headerClock = (maxWidth * 0.31f).coerceIn(64.dp, 112.dp)
        val headerHelp = (maxWidth * 0.09f).coerceIn(26.dp, 36.dp)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // With a null easterEgg, as in previews, tapping the logo does nothing and the default
            // logo is shown.
            Box(
                modifier = Modifier
                    .size(headerLogo)
                    .raisedPanel(12.dp)
                    .clickable { easterEgg?.tapLogo() },
                contentAlignment = Alignment.Center
            ) {
                // requiredSize ignores the box's constraints, so the image is laid out at 1.35
                // times the box size and can extend past it. For example, a 46 dp box gets a 62.1
                // dp image.
                Image(
                    painter = painterResource(if (easterEgg?.unlocked == true) R.drawable.ic_bunny else R.drawable.ic_launcher_foreground), contentDescription = if (easterEgg?.unlocked == true) "Kleines Kaninchen" else "Musterfirma – Folienrolle",
                    modifier = Modifier.requiredSize(headerLogo * 1.35f)
                )
            }
            // Takes the width left over after the logo, the clock and the help button, and gives
            // the title its own constraints.
            BoxWithConstraints(
                modifier = Modifier.weight(1f)
            ) {
                ComposableSingletonsMainActivityKt.headerTitle(this)
            }
            HeaderClock(headerClock)
            // Opens help through setHelp on the same state RollApp checks to show the dialog.
            IconButton(
                onClick = { setHelp(helpState, true) },
                modifier = Modifier.size(headerHelp)
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_ui_help),
                    contentDescription = "Hilfe",
                    modifier = Modifier.size(headerHelp * 0.64f),
                    tint = blue
                )
            }
        }
}

/**
 * Tab clicks, material clicks and field edits all follow one pattern: store the new value through
 * its setter, then hand error, invalidField and assignRequested to onInputChanged.
 */
private fun selectMode(
        index: Int,
        mode: MutableIntState,
        error: MutableState<String>,
        invalidField: MutableState<Int?>,
        assignRequested: MutableState<Boolean>
) {
        mode.setMode(index)
        onInputChanged(error, invalidField, assignRequested)
}

/**
 * Besides dismissing the session's result, this sets assignRequested to false.
 */
private fun dismissResults(results: ResultSession, assignRequested: MutableState<Boolean>) {
        results.dismiss()
        setAssignRequested(assignRequested, false)
}

private fun selectMaterial(
        i: Int,
        material: MutableIntState,
        error: MutableState<String>,
        invalidField: MutableState<Int?>,
        assignRequested: MutableState<Boolean>
) {
        material.setMaterial(i)
        onInputChanged(error, invalidField, assignRequested)
}

/**
 * Each field handler gets the raw text from NumberField and passes it unchanged to its setter
 * before onInputChanged.
 */
private fun coreChanged(
        core: MutableState<String>,
        error: MutableState<String>,
        invalidField: MutableState<Int?>,
        assignRequested: MutableState<Boolean>,
        text: String
) {
        core.setCore(text)
        onInputChanged(error, invalidField, assignRequested)
}

private fun buildChanged(
        build: MutableState<String>,
        error: MutableState<String>,
        invalidField: MutableState<Int?>,
        assignRequested: MutableState<Boolean>,
        text: String
) {
        build.setBuild(text)
        onInputChanged(error, invalidField, assignRequested)
}

private fun widthChanged(
        width: MutableState<String>,
        error: MutableState<String>,
        invalidField: MutableState<Int?>,
        assignRequested: MutableState<Boolean>,
        text: String
) {
        width.setWidth(text)
        onInputChanged(error, invalidField, assignRequested)
}

private fun thicknessChanged(
        thickness: MutableState<String>,
        error: MutableState<String>,
        invalidField: MutableState<Int?>,
        assignRequested: MutableState<Boolean>,
        text: String
) {
        thickness.setThickness(text)
        onInputChanged(error, invalidField, assignRequested)
}

private fun cyclesChanged(
        cycles: MutableState<String>,
        error: MutableState<String>,
        invalidField: MutableState<Int?>,
        assignRequested: MutableState<Boolean>,
        text: String
) {
        cycles.setCycles(text)
        onInputChanged(error, invalidField, assignRequested)
}

private fun feedChanged(
        feed: MutableState<String>,
        error: MutableState<String>,
        invalidField: MutableState<Int?>,
        assignRequested: MutableState<Boolean>,
        text: String
) {
        feed.setFeed(text)
        onInputChanged(error, invalidField, assignRequested)
}

@Composable
private fun ResultPanel(
    result: ResultSnapshot,
    modifier: Modifier = Modifier,
    onClose: () -> Unit,
) {
    // The box lets the close button sit over the card's top-right corner.
    Box(modifier = modifier.fillMaxWidth().raisedPanel(22.dp, mint)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Any mode other than 0 is labelled as runtime. The 34 dp end padding plus the 18 dp
            // column padding gives 52 dp, which keeps the label clear of the 48 dp close button.
            Text(
                if (result.mode == 0) "GEWICHT" else "LAUFZEIT",
                color = mint, fontWeight = FontWeight.Bold, fontSize = 13.sp, letterSpacing = 1.sp,
                modifier = Modifier.padding(end = 34.dp)
            )
            Text(result.value, color = LocalZbvPalette.current.text, fontWeight = FontWeight.Bold, fontSize = 38.sp)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                // Both end lines, with and without the break, appear only for runtime results with
                // an end time. endAt is in epoch milliseconds and shown in the device's time zone,
                // so an end at 14:10 is also shown as 14:40 with the break.
                if (result.mode == 1 && result.endAt > 0L) {
                    val zone = ZoneId.systemDefault()
                    val rollEnd = Instant.ofEpochMilli(result.endAt).atZone(zone)
                    // End time plus a 30-minute break
                    val rollEndWithBreak = Instant.ofEpochMilli(result.endAt + 1_800_000L).atZone(zone)
                    val timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.GERMANY)
                    Text("Ende: ${rollEnd.format(timeFormatter)}",
                    color = purple, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                Text("Mit 30 min Pause: ${rollEndWithBreak.format(timeFormatter)}",
                    color = purple, fontWeight = FontWeight.Medium, fontSize = 16.sp)
                }
                Text(result.details, color = mint, fontSize = 16.sp, lineHeight = 22.sp)
            }
        }
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).size(48.dp)) {
            ComposableSingletonsMainActivityKt.closeIcon()
        }
    }
}

// Labelled numeric input with an optional accessory next to the label, a unit suffix
// and an error state.
@Composable
private fun NumberField(
    label: String,
    unit: String,
    value: String,
    hint: String,
    modifier: Modifier,
    focusRequester: FocusRequester? = null,
    invalid: Boolean = false,
    accessory: (@Composable () -> Unit)? = null,
    onChange: (String) -> Unit,
) {
    // Stacked label / field: the label sits ABOVE the input.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 32.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label takes the remaining width, so an accessory ends up at the end of the row.
            Text(label, modifier = Modifier.weight(1f), color = muted, fontSize = 15.sp)
            // accessory sits at the end of the label row, above the field.
            accessory?.invoke()
        }
        // The field is controlled by the caller: it shows value and reports every edit to
        // onChange, so its text changes only when the caller stores the new value. The decimal
        // keyboard is only a hint, and pasted text can still contain other characters.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            isError = invalid,
            placeholder = { Text(hint, fontSize = 16.sp, color = muted.copy(alpha = 0.55f)) },
            suffix = { Text(unit, fontSize = 13.sp, color = muted) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 18.sp),
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier
                .fillMaxWidth()
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = themedColor(0xFF030608, 0xFFFFFFFF),
                unfocusedContainerColor = themedColor(0xFF000000, 0xFFFFFFFF),
                focusedBorderColor = blue,
                unfocusedBorderColor = themedColor(0xFF2A343E, 0xFFB9C5D8),
            ),
        )
    }
}
