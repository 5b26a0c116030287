package com.example.benytest

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of the BoxWithConstraints in RollApp: the mode tabs, the parameter panels, the result
 * panel, the calculate button, the machine section and the credit line.
 */
@Composable
private fun BoxWithConstraintsScope.RollAppBoxContent(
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
    keyboard: SoftwareKeyboardController,
    material: MutableIntState,
    saveToMachine: MutableState<Boolean>,
    resetD2Token: Long,
    easterEgg: EasterEggState,
    help: MutableState<Boolean>,
    invalidField: MutableState<Int?>,
    fieldView: List<BringIntoViewRequester>,
    fieldFocus: List<FocusRequester>,
    materials: List<String>,
    build: MutableState<String>,
    densities: List<Float>,
    validationAttempt: MutableIntState,
    validationFlash: MutableState<Boolean>,
) {
    val wide = maxWidth > 600.dp
    val contentScroll = rememberScrollState()
    // The bottom padding sits outside verticalScroll, so the viewport stops 40 dp above the bottom
    // edge and the credit line does not cover it. The later padding is inside the scroll and moves
    // with the content.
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
        // The header gets its own constraints scope, so it is measured against the padded column
        // width rather than the outer box.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            EasterEggHeader(easterEgg, help, this)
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
                                // The selected tab gets the raised panel, which presumably clips
                                // to the same 12 dp shape (not shown here). The other tabs only
                                // clip, so their click ripple stays inside the rounded shape.
                                Modifier.raisedPanel(12.dp, blue)
                            } else {
                                Modifier.clip(RoundedCornerShape(12.dp))
                            }
                        )
                        .clickable {
                            chooseMode(entry, mode, error, invalidField, assignRequested)
                        }
                        .heightIn(min = 48.dp)
                        .padding(vertical = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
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
        // Mode 2 is the machines tab. It shows no parameter panels, result, calculate button or
        // error line, only the machine section below.
        if (mode.intValue != 2) {
            if (lastResult == null) {
                RollDiagram()
            } else {
                // Bring the result card into view whenever the result revision changes.
                LaunchedEffect(results.revision) {
                    resultView.bringIntoView()
                }
                ResultPanel(
                    lastResult,
                    Modifier.bringIntoViewRequester(resultView),
                ) { clearResult(results, assignRequested) }
            }
            Column(
                modifier = Modifier.fillMaxWidth().raisedPanel(22.dp).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Folienparameter", color = blue, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // The material choice is shown only in weight mode. Its index stays in material
                // when the mode switches.
                if (mode.intValue == 0) {
                    Text("Folientyp", color = muted, fontSize = 15.sp)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The tile index is the value stored in material, so it must keep the same
                        // order as the list passed in as materials.
                        materials.forEachIndexed { entry, description ->
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .choiceTile(material.intValue == entry)
                                    .clickable {
                                        chooseMaterial(entry, material, error, invalidField, assignRequested)
                                    }
                                    .padding(vertical = 12.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    description,
                                    color = if (material.intValue == entry) Color(0xFF7098E2) else muted,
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
                    val coreValue = core.value
                    // Field indices 0 to 5 tie together fieldView, fieldFocus and invalidField.
                    // Both lists need at least six entries, and a number in invalidField outside 0
                    // to 5 marks no field.
                    NumberField("Hülse D1", "mm", coreValue, "90", Modifier.weight(1f).bringIntoViewRequester(fieldView[0]), fieldFocus[0], invalidField.value == 0) { setCore(core, error, invalidField, assignRequested, it) }
                    val buildValue = build.value
                    NumberField("Wickeldicke D2", "cm", buildValue, "10", Modifier.weight(1f).bringIntoViewRequester(fieldView[1]), fieldFocus[1], invalidField.value == 1) { setBuild(build, error, invalidField, assignRequested, it) }
                }
                if (mode.intValue == 0) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        val widthValue = width.value
                        NumberField("Folienbreite", "mm", widthValue, "500", Modifier.weight(1f).bringIntoViewRequester(fieldView[2]), fieldFocus[2], invalidField.value == 2) { setWidth(width, error, invalidField, assignRequested, it) }
                        val thicknessValue = thickness.value
                        // Thickness uses index 3 in both layouts, so focus, scroll and the error
                        // mark reach the same field in either mode.
                        NumberField("Foliendicke", "\u00b5m", thicknessValue, "300", Modifier.weight(1f).bringIntoViewRequester(fieldView[3]), fieldFocus[3], invalidField.value == 3) { setThickness(thickness, error, invalidField, assignRequested, it) }
                    }
                } else {
                    // In runtime mode there is no width field, so thickness takes the whole row. A
                    // width stored from weight mode is still passed to calculate.
                    val thicknessValue = thickness.value
                    NumberField("Foliendicke", "\u00b5m", thicknessValue, "300", Modifier.fillMaxWidth().bringIntoViewRequester(fieldView[3]), fieldFocus[3], invalidField.value == 3) { setThickness(thickness, error, invalidField, assignRequested, it) }
                }
            }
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
                        val cyclesValue = cycles.value
                        // Cycles and feed are shown only in runtime mode and use indices 4 and 5.
                        NumberField("Taktzahl", "Takte/min", cyclesValue, "20", Modifier.weight(1f).bringIntoViewRequester(fieldView[4]), fieldFocus[4], invalidField.value == 4) { setCycles(cycles, error, invalidField, assignRequested, it) }
                        val feedValue = feed.value
                        NumberField("Vorschub", "mm/Takt", feedValue, "200", Modifier.weight(1f).bringIntoViewRequester(fieldView[5]), fieldFocus[5], invalidField.value == 5) { setFeed(feed, error, invalidField, assignRequested, it) }
                    }
                    // Turning saving on or off also goes through assignRequested, because the
                    // machine section is given the combination of the two.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .toggleable(
                                value = saveToMachine.value,
                                role = Role.Checkbox,
                                onValueChange = { setSaveToMachine(saveToMachine, assignRequested, it) },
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
                    // All input state goes to calculate. It can set invalidField, error and
                    // validationAttempt, and those drive the field marks and the error text below.
                    calculate(focus, keyboard, densities, results, assignRequested, core, build, thickness, width, cycles, feed, mode, invalidField, validationAttempt, error, material, saveToMachine)
                },
                Modifier.fillMaxWidth().heightIn(min = 58.dp),
                flash = validationFlash.value,
            ) {
                Text("Berechnen")
            }
            // An empty error string means no error, so nothing is drawn and no space is taken.
            if (error.value.isNotEmpty()) {
                Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 16.sp)
            }
        }
        // Only machine-mode results with an end time can be saved for a machine.
        val calculation = if (saveToMachine.value && lastResult != null && lastResult.mode == 1 && lastResult.endAt > 0L) {
            MachineCalculation(lastResult.calculatedAt, lastResult.endAt, lastResult.parameters, lastResult.machineResult)
        } else {
            null
        }
        // The assign flag is passed only while both saving and the request are true. Turning
        // saving off hides a pending request without clearing it.
        MachineSection(
            calculation,
            saveToMachine.value && assignRequested.value,
            { clearAssignRequest(assignRequested) },
            mode.intValue == 2,
            resetD2Token = resetD2Token,
        )
    }
    // The credit line lies outside the scrolling column and is aligned to the bottom of the box,
    // so it stays fixed. Its background keeps scrolled content from showing behind it.
    AppCredit(
        Modifier
            .widthIn(max = 640.dp)
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .background(bg)
            .padding(horizontal = 22.dp, vertical = 8.dp)
    )
}
