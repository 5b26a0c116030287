package com.example.benytest

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

private fun DrawScope.rollDiagramCanvas(
    diagramBlue: Color,
    diagramBg: Color,
    diagramPurple: Color,
    diagramMint: Color,
) {
    val c = Offset(size.width / 2f, size.height / 2f)
    // The radius follows the width only, so the drawing assumes a canvas at least as tall as it is
    // wide.
    val r = size.width * 0.44f
    drawCircle(color = diagramBlue.copy(alpha = 0.11f), radius = r, center = c)
    val sw = 1.dp.toPx()
    // Nine rings shrink by 6.5% of r each and grow more opaque inward. The innermost has radius
    // 0.48r and alpha 0.35.
    for (i in 0 until 9) {
        drawCircle(
            color = diagramBlue.copy(alpha = 0.15f + i * 0.025f),
            radius = r - i * r * 0.065f,
            center = c,
            style = Stroke(width = sw),
        )
    }
    // A filled disc in the background colour covers the rings under the centre circle before its
    // outline is drawn.
    drawCircle(color = diagramBg, radius = r * 0.28f, center = c)
    drawCircle(color = diagramPurple, radius = r * 0.28f, center = c, style = Stroke(width = 3.dp.toPx()))
    drawLine(
        color = diagramMint,
        start = Offset(c.x + r * 0.3f, c.y),
        end = Offset(c.x + r, c.y),
        strokeWidth = 3.dp.toPx(),
        cap = StrokeCap.Round,
    )
    drawLine(
        color = diagramPurple,
        start = Offset(c.x - r * 0.26f, c.y),
        end = Offset(c.x + r * 0.26f, c.y),
        strokeWidth = 2.dp.toPx(),
    )
    val labelColorPurple = android.graphics.Color.rgb(162, 122, 208)
    val labelColorMint = android.graphics.Color.rgb(60, 154, 131)
    // The labels use a platform Paint and drawText on the native canvas, so textSize is in pixels
    // from 12 dp.
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        textSize = 12.dp.toPx()
        textAlign = Paint.Align.CENTER
    }
    p.color = labelColorPurple
    drawContext.canvas.nativeCanvas.drawText("D1", c.x, c.y + r * 0.68f, p)
    p.color = labelColorMint
    drawContext.canvas.nativeCanvas.drawText("D2", c.x + r * 0.64f, c.y - 6.dp.toPx(), p)
}

/** Raised panel showing the current time (HH:mm), refreshed on every full second. */
@Composable
private fun HeaderClock(
    width: Dp = 112.dp,
) {
    // A fixed locale keeps the HH:mm output the same whatever the device language.
    val clockTimeFormatter = remember { DateTimeFormatter.ofPattern("HH:mm", Locale.GERMANY) }
    // Seeded straight away so the first frame shows the time before the effect runs.
    var timeText by remember { mutableStateOf(LocalDateTime.now().format(clockTimeFormatter)) }
    LaunchedEffect(Unit) {
        // This loop ends only when the effect's coroutine is cancelled, which happens when
        // HeaderClock leaves the composition.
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
            .raisedPanel(12.dp, getBlue())
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        val canvasW = maxWidth
        val fontScale = LocalDensity.current.fontScale
        // Dividing by fontScale cancels the user's font scaling, so the text keeps its width. At
        // 96 dp and scale 1.0 this gives 30 sp, and at scale 1.3 about 23 sp, capped at 30.
        val fontSz = Math.min(30f, canvasW.value / (3.2f * fontScale)).sp
        Text(
            text = timeText,
            color = getBlue(),
            fontSize = fontSz,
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
    ZbvTheme {
        CalculatorApp()
    }
}
