package com.example.benytest

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement

/** Types into the visible number fields of the form, top to bottom. */
fun SemanticsNodeInteractionsProvider.fill(vararg values: String) {
    val fields = onAllNodes(hasSetTextAction())
    // Values map to fields by index, so passing more values than there are fields fails the
    // lookup.
    values.forEachIndexed { index, value -> fields[index].performTextReplacement(value) }
}

/** Clicks the node with this text, scrolling it into view first. */
fun SemanticsNodeInteractionsProvider.click(text: String) {
    // Scrolling first lets items below the visible part of the form be clicked.
    onNodeWithText(text).performScrollTo().performClick()
}

/** Calculates a run on the Laufzeit tab with "Für Maschine speichern" ticked. */
fun SemanticsNodeInteractionsProvider.calculateRunForMachine(vararg values: String) {
    click("Laufzeit")
    fill(*values)
    // This must be ticked before Berechnen for the run to be saved for the machine.
    click("Für Maschine speichern")
    click("Berechnen")
}
