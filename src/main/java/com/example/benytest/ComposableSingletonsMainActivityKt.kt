/*
 * Holds composable UI fragments as shared, prebuilt lambdas: a header whose text sizes scale with
 * width, a calculate button's icon and label, a help title and scrollable help body, a close
 * label, a close icon and a call to RollApp. Each fragment is a val of function type, so callers
 * reuse one lambda instance. The receiver types decide where each fragment can be used. @JvmField
 * exposes each one as a plain static field.
 */
package com.example.benytest

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

internal object ComposableSingletonsMainActivityKt {
    /**
     * The BoxWithConstraintsScope receiver supplies maxWidth, so headerTitle only compiles inside
     * a BoxWithConstraints content block. Both font sizes are worked out again from the current
     * constraints each time it recomposes.
     */
    @JvmField
    val headerTitle: @Composable BoxWithConstraintsScope.() -> Unit = {
        // Text sizes shrink with the available width, compensated for the user's font scale
        val fontScale = LocalDensity.current.fontScale
        val brand = min(25.0f, maxWidth.value / (2.2f * fontScale)).sp
        val title = min(16.0f, maxWidth.value / (6.6f * fontScale)).sp

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Worked example: at 44 dp width and font scale 1, this is min(25, 44 / 2.2) = 20 sp,
            // and the title is min(16, 44 / 6.6) ≈ 6.7 sp. Dividing by fontScale cancels the
            // user's font scaling, so rendered size tracks width alone. The brand stops growing at
            // 55 dp and the title at 105.6 dp.
            Text("ZBV", color = blue, fontSize = brand, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
            // With softWrap off and maxLines set to 1, each line stays on a single row; text that
            // still doesn't fit after shrinking is cut off rather than wrapped.
            Text("Folienrechner", color = muted, fontSize = title, softWrap = false, maxLines = 1)
        }
    }

    /**
     * The RowScope receiver places the 20 dp icon, an 8 dp gap and the label side by side. The
     * icon's content description is null, so only the label text describes this content to
     * accessibility services.
     */
    @JvmField
    val calculateButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            painterResource(R.drawable.ic_ui_calculate),
            null,
            Modifier.size(20.dp)
        )

        Spacer(Modifier.width(8.dp))

        Text("Berechnen", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }

    @JvmField
    val helpTitle: @Composable () -> Unit = {
        Text("Hilfe")
    }

    /**
     * heightIn(max = 440.dp) caps the column's height, and any taller content scrolls.
     * rememberScrollState keeps the scroll position across recompositions. spacedBy(16.dp) puts
     * equal gaps between the diagram and the three texts.
     */
    @JvmField
    val helpContent: @Composable () -> Unit = {
        Column(
            Modifier
                .heightIn(max = 440.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            RollDiagram()
            Text("D1: Außendurchmesser der Hülse in mm.\nD2: Wickeldicke von der Hülse bis zum Rollenrand in cm.\nFoliendicke: 0,3 mm = 300 µm.")
            Text("Optional „Für Maschine speichern“ aktivieren, Laufzeit berechnen, Maschine wählen und speichern. Ohne Auswahl wird nur das Ergebnis angezeigt. Erinnerung: 15 Minuten vor Ende; bei kürzerer Laufzeit sofort.")
            Text(
                "Bei Stillstand oder geändertem Tempo neu berechnen. Benachrichtigungen und genaue Alarme in Android erlauben. Nach erzwungenem App-Stopp die App erneut öffnen.",
                color = muted,
                fontSize = 16.sp
            )
        }
    }

    @JvmField
    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text("Schließen")
    }

    /**
     * Unlike the calculate icon, this icon has a content description, which screen readers
     * announce. It is drawn at 16 dp and tinted with muted.
     */
    @JvmField
    val closeIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_ui_close),
            "Ergebnis schließen",
            Modifier.size(16.dp),
            tint = muted
        )
    }

    /**
     * Renders RollApp() with no arguments, so it shows whatever default state RollApp builds for
     * itself.
     */
    @JvmField
    val rollAppPreview: @Composable () -> Unit = {
        RollApp()
    }
}
