/*
 * Draws a centered "POWERED BY 339" wordmark on a Canvas, building each letter from stroke paths
 * rather than a font. CreditWordmark walks the string with a cursor in glyph units and asks
 * creditGlyph for each letter's path. Each path is mapped from its 8 x 7 unit box to pixels, then
 * drawn as a faint offset glow under a gray outline.
 */
package com.example.benytest

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.min

@Composable
fun CreditWordmark(modifier: Modifier = Modifier) {
    // Horizontal scale fits the canvas width while vertical scale is fixed, so glyphs stretch only
    // sideways. Here widthUnits is 12*11 + 2*5 - 3 = 139, so at the 160.dp cap one unit is about
    // 1.15dp wide against a fixed 8.5/7, about 1.21dp, tall.
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(20.dp)
            .semantics { contentDescription = "powered by 339" },
        onDraw = {
            val text = "POWERED BY 339"
            // Letters advance 11 units, spaces 5; the trailing gap of the last letter is dropped
            val widthUnits = text.fold(0f) { width, letter -> width + if (letter == ' ') 5f else 11f } - 3f
            val textWidth = min(size.width - 8.dp.toPx(), 160.dp.toPx())
            val scaleX = textWidth / widthUnits
            val scaleY = 8.5.dp.toPx() / 7f
            val top = (size.height - 7f * scaleY) / 2f
            var xUnits = 0f
            val left = (size.width - textWidth) / 2f
            text.forEach { letter ->
                if (letter != ' ') {
                    // A character with no case in creditGlyph gets an empty path, so it draws
                    // nothing but still advances 11 units.
                    val path = creditGlyph(letter)
                    // Translate comes before scale, so the glyph is scaled about its top-left
                    // corner and stroke widths are in glyph units. The nested 0.65-unit downward
                    // shift puts two wide, faint blue strokes under the gray one as a shadow,
                    // drawn first so the outline covers them.
                    withTransform(
                        transformBlock = {
                            translate(left = left + xUnits * scaleX, top = top)
                            scale(scaleX = scaleX, scaleY = scaleY, pivot = Offset.Zero)
                        },
                        drawBlock = {
                            withTransform(
                                transformBlock = { translate(left = 0f, top = 0.65f) },
                                drawBlock = {
                                    drawPath(path, Color(0xFF77A9EE).copy(alpha = 0.04f), style = Stroke(
                                        width = 2.6f,
                                        cap = StrokeCap.Butt,
                                        join = StrokeJoin.Round,
                                    ))
                                    drawPath(path, Color(0xFF77A9EE).copy(alpha = 0.12f), style = Stroke(
                                        width = 1.6f,
                                        cap = StrokeCap.Butt,
                                        join = StrokeJoin.Round,
                                    ))
                                },
                            )
                            drawPath(path, Color(0xFF6E7E88).copy(alpha = 0.85f), style = Stroke(
                                width = 0.85f,
                                cap = StrokeCap.Butt,
                                join = StrokeJoin.Round,
                            ))
                        },
                    )
                    // The 8-unit glyph plus a 3-unit gap.
                    xUnits += 11f
                } else {
                    xUnits += 5f
                }
            }
        },
    )
}

// Glyphs are stroked outlines in an 8 x 7 unit box
private fun creditGlyph(letter: Char): Path = Path().apply {
    when (letter) {
        'B' -> {
            // The second subpath restarts at the upper bowl's end so the lower bowl is stroked as
            // its own curve.
            moveTo(0f, 7f); lineTo(0f, 0f); lineTo(6f, 0f); cubicTo(8.6f, 0f, 8.6f, 3.5f, 6f, 3.5f); lineTo(0f, 3.5f)
            moveTo(6f, 3.5f); cubicTo(8.8f, 3.5f, 8.8f, 7f, 6f, 7f); lineTo(0f, 7f)
        }
        'D', 'O' -> {
            // 'O' starts 1.4 units in so the curves below can round its left corners, while 'D'
            // keeps a square left edge.
            moveTo(if (letter == 'O') 1.4f else 0f, 0f); lineTo(6.2f, 0f)
            cubicTo(8f, 0f, 8f, 1.2f, 8f, 2.4f); lineTo(8f, 4.6f)
            cubicTo(8f, 5.8f, 8f, 7f, 6.2f, 7f); lineTo(if (letter == 'O') 1.4f else 0f, 7f)
            if (letter == 'O') {
                cubicTo(0f, 7f, 0f, 6f, 0f, 5.6f); lineTo(0f, 1.4f); cubicTo(0f, 0.5f, 0.4f, 0f, 1.4f, 0f)
            } else lineTo(0f, 0f)
            close()
        }
        '3' -> {
            // Same bowls as 'B' without the stem; the middle bar stops at x=1.
            moveTo(0f, 0f); lineTo(6f, 0f); cubicTo(8.6f, 0f, 8.6f, 3.5f, 6f, 3.5f); lineTo(1f, 3.5f)
            moveTo(6f, 3.5f); cubicTo(8.6f, 3.5f, 8.6f, 7f, 6f, 7f); lineTo(0f, 7f)
        }
        '9' -> {
            // Starts at the middle bar's right end, loops the upper-left bowl back to the top,
            // then runs down the right side into the bottom line.
            moveTo(8f, 3.5f); lineTo(1.8f, 3.5f); cubicTo(-0.6f, 3.5f, -0.6f, 0f, 1.8f, 0f); lineTo(6.2f, 0f)
            cubicTo(8f, 0f, 8f, 1f, 8f, 2f); lineTo(8f, 5.3f); cubicTo(8f, 6.5f, 7.5f, 7f, 6f, 7f); lineTo(0f, 7f)
        }
        'E' -> {
            moveTo(0f, 0f); lineTo(8f, 0f); moveTo(0f, 3.5f); lineTo(7f, 3.5f); moveTo(0f, 7f); lineTo(8f, 7f)
        }
        'P', 'R' -> {
            moveTo(0f, 7f); lineTo(0f, 0f); lineTo(6.4f, 0f); cubicTo(8.6f, 0f, 8.6f, 3.4f, 6.4f, 3.4f); lineTo(0f, 3.4f)
            // 'R' is 'P' plus a diagonal leg from x=4.4 on the bowl's base to the bottom-right
            // corner.
            if (letter == 'R') { moveTo(4.4f, 3.4f); lineTo(8f, 7f) }
        }
        'W' -> { moveTo(0f, 0f); lineTo(1.2f, 7f); lineTo(4f, 3.1f); lineTo(6.8f, 7f); lineTo(8f, 0f) }
        'Y' -> { moveTo(0f, 0f); lineTo(4f, 3.5f); lineTo(8f, 0f); moveTo(4f, 3.5f); lineTo(4f, 7f) }
    }
}
