package com.example.benytest

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The RollDiagram composable lays out a row with a drawn roll canvas and a column of three labels.
// Members used here, declared elsewhere in this file:
//   @Composable private fun getBg(): Color
//   @Composable fun getBlue(): Color
//   @Composable private fun getPurple(): Color
//   @Composable private fun getMint(): Color
//   fun DrawScope.drawRollDiagram(diagramBlue: Color, diagramBg: Color, diagramPurple: Color, diagramMint: Color)

@Composable
fun RollDiagram() {
    // Colors are read here in the composable scope because the Canvas draw lambda is not
    // composable and cannot call getBlue() and the others itself; the captured values are passed
    // into drawRollDiagram.
    val diagramBlue = getBlue()
    val diagramPurple = getPurple()
    val diagramMint = getMint()
    val diagramBg = getBg()
    Row(
        modifier = Modifier.fillMaxWidth()
            .raisedPanel(22.dp, getPurple())
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Roll cross-section with the D1/D2 markings
        Canvas(
            Modifier.size(88.dp).semantics {
                // The canvas draws only shapes, so this description is the sole accessible text
                // for D1 and D2; keep it in line with the label texts below.
                contentDescription =
                    "D1: Hülsendurchmesser. D2: Wickeldicke von der Hülse bis zum Rollenrand."
            }
        ) {
            drawRollDiagram(diagramBlue, diagramBg, diagramPurple, diagramMint)
        }
        // weight(1f) gives the labels all width left after the fixed 88.dp canvas and the 12.dp
        // spacing.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Maße der Rolle", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // Label colors match the colors passed for the D1 and D2 markings, purple and mint.
            Text("D1   Hülsendurchmesser", fontSize = 15.sp, color = getPurple())
            Text("D2   Wickeldicke", fontSize = 15.sp, color = getMint())
        }
    }
}
