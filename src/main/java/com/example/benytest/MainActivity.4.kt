package com.example.benytest

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp

// Logo, clock and help area of the top-level layout, plus the handlers for the input fields.
@Composable
private fun BoxWithConstraintsScope.boxContent(easterEgg: EasterEggState?, helpState: MutableState<Boolean>) {
        // Each header size scales with the available width but is clamped, e.g. a 300 dp width
        // gives 39 dp for the logo, while 100 dp gives 30 dp and 500 dp gives 46 dp.
        val headerLogo = (maxWidth * 0.13f).coerceIn(30.dp, 46.dp)
        val headerClock = (maxWidth * 0.31f).coerceIn(64.dp, 112.dp)
        val headerHelp = (maxWidth * 0.09f).coerceIn(26.dp, 36.dp)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(headerLogo)
                    .raisedPanel(12.dp)
                    .clickable { easterEgg?.tapLogo() },
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(if (easterEgg?.unlocked == true) R.drawable.ic_bunny else R.drawable.ic_launcher_foreground), contentDescription = if (easterEgg?.unlocked == true) "Kleines Kaninchen" else "Musterfirma – Folienrolle",
                    modifier = Modifier.requiredSize(headerLogo * 1.35f)
                )
            }
            // The weighted box takes whatever width the logo, clock and help button leave free.
            BoxWithConstraints(
                modifier = Modifier.weight(1f)
            ) {
                // Text scale is the width measured against 610 dp, kept between 0.58 and 1.05, so
                // 305 dp yields 0.58 and 640 dp yields about 1.05.
                val textScale = (this@BoxWithConstraints.maxWidth.value / 610f).coerceIn(0.58f, 1.05f)
            }
            HeaderClock(headerClock)
            IconButton(
                onClick = { helpState.setHelp(true) },
                modifier = Modifier.size(headerHelp)
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_ui_help),
                    contentDescription = "Hilfe",
                    modifier = Modifier.size(headerHelp * 0.64f),
                    tint = Blue
                )
            }
        }
}

/**
 * Every input handler below stores the new value first and then calls onInputChanged with the same
 * error, invalidField and assignRequested states, so a stale error or pending assignment never
 * outlives an edit.
 */
private fun selectMode(
        index: Int,
        mode: MutableIntState,
        error: MutableState<String>,
        invalidField: MutableState<Int>,
        assignRequested: MutableState<Boolean>
) {
        mode.setMode(index)
        onInputChanged(error, invalidField, assignRequested)
}

/**
 * Dismissing results also clears the assignment request, so it does not carry over to the next
 * result session.
 */
private fun dismissResults(results: ResultSession, assignRequested: MutableState<Boolean>) {
        results.dismiss()
        assignRequested.setAssignRequested(false)
}

private fun selectMaterial(
        i: Int,
        material: MutableIntState,
        error: MutableState<String>,
        invalidField: MutableState<Int>,
        assignRequested: MutableState<Boolean>
) {
        material.setMaterial(i)
        onInputChanged(error, invalidField, assignRequested)
}

private fun coreChanged(
        core: MutableState<String>,
        error: MutableState<String>,
        invalidField: MutableState<Int>,
        assignRequested: MutableState<Boolean>,
        text: String
) {
        core.setCore(text)
        onInputChanged(error, invalidField, assignRequested)
}

private fun buildChanged(
        build: MutableState<String>,
        error: MutableState<String>,
        invalidField: MutableState<Int>,
        assignRequested: MutableState<Boolean>,
        text: String
) {
        build.setBuild(text)
        onInputChanged(error, invalidField, assignRequested)
}

private fun widthChanged(
        width: MutableState<String>,
        error: MutableState<String>,
        invalidField: MutableState<Int>,
        assignRequested: MutableState<Boolean>,
        text: String
) {
        width.setWidth(text)
        onInputChanged(error, invalidField, assignRequested)
}

private fun thicknessChanged(
        thickness: MutableState<String>,
        error: MutableState<String>,
        invalidField: MutableState<Int>,
        assignRequested: MutableState<Boolean>,
        text: String
) {
        thickness.setThickness(text)
        onInputChanged(error, invalidField, assignRequested)
}

/**
 * The body matches thicknessChanged and writes the same thickness state.
 */
private fun thicknessChanged2(
        thickness: MutableState<String>,
        error: MutableState<String>,
        invalidField: MutableState<Int>,
        assignRequested: MutableState<Boolean>,
        text: String
) {
        thickness.setThickness(text)
        onInputChanged(error, invalidField, assignRequested)
}

private fun cyclesChanged(
        cycles: MutableState<String>,
        error: MutableState<String>,
        invalidField: MutableState<Int>,
        assignRequested: MutableState<Boolean>,
        text: String
) {
        cycles.setCycles(text)
        onInputChanged(error, invalidField, assignRequested)
}

private fun feedChanged(
        feed: MutableState<String>,
        error: MutableState<String>,
        invalidField: MutableState<Int>,
        assignRequested: MutableState<Boolean>,
        text: String
) {
        feed.setFeed(text)
        onInputChanged(error, invalidField, assignRequested)
}
