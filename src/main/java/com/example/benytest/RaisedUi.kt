/*
 * Builds the app's raised look for Compose: two Modifier extensions stack a shadow, clip, gradient
 * background and border, a button wraps Material3 Button with its own fill, border, shadow and
 * press scaling, and a dialog places AlertDialog on a raisedPanel surface. In each chain the
 * shadow comes before the clip, so the shadow is drawn outside the rounded shape while the
 * background and border stay inside it. The button shares one MutableInteractionSource with the
 * underlying Button, so its scale and shadow follow the same presses. Transparent container colors
 * let these custom backgrounds show through the Material components.
 */
package com.example.benytest

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Modifier.raisedPanel(radius: Dp = 22.dp, accent: Color? = null): Modifier {
    val shape = RoundedCornerShape(radius)
    // With an accent, a 3.5% tint of it is composited over the base color, so only the gradient's
    // first stop changes and the lower three stops stay the same for every panel.
    val panelTop = if (accent == null) {
        Color(0xFF000201)
    } else {
        accent.copy(alpha = 0.035f).compositeOver(Color(0xFF000201))
    }
    val background = Brush.verticalGradient(
        0.00f to panelTop,
        0.35f to Color(0xFF050808),
        0.70f to Color(0xFF0D1112),
        1.00f to Color(0xFF1D2025)
    )
    val edge = Brush.verticalGradient(
        listOf(Color(0xFF050708), Color(0xFF3D444B))
    )

    // clip = false on the shadow, together with its place before clip, keeps the soft shadow from
    // being cut off at the rounded outline; the later clip confines the gradient and content to
    // the shape.
    return shadow(
        elevation = 10.dp,
        shape = shape,
        clip = false,
        ambientColor = Color(0xFF0D2733),
        spotColor = Color(0xFF0C2029)
    )
        .clip(shape)
        .background(background)
        .border(1.dp, edge, shape)
        .drawWithContent {
            // Content is drawn first so the two hairlines sit on top of it.
            drawContent()
            // Faint top highlight and bottom shade line, inset from the rounded corners
            if (size.width > radius.toPx() * 2f) {
                // Both lines run from x = radius to x = width - radius, so the guard keeps start
                // left of end; at a density of 1 and the default 22dp radius, the lines appear
                // only when the width is above 44px.
                drawLine(
                    color = Color.White.copy(alpha = 0.015f),
                    start = Offset(radius.toPx(), 2.dp.toPx()),
                    end = Offset(size.width - radius.toPx(), 2.dp.toPx()),
                    strokeWidth = 1.dp.toPx()
                )
                drawLine(
                    color = Color(0xFF52616C).copy(alpha = 0.35f),
                    start = Offset(radius.toPx(), size.height - 2.dp.toPx()),
                    end = Offset(size.width - radius.toPx(), size.height - 2.dp.toPx()),
                    strokeWidth = 1.dp.toPx()
                )
            }
        }
}

@Composable
fun Modifier.choiceTile(selected: Boolean): Modifier {
    val shape = RoundedCornerShape(12.dp)
    // A selected tile uses fixed gradient and border colors; only the unselected tile passes color
    // pairs to themedColor.
    val fill = if (selected) {
        Brush.verticalGradient(listOf(Color(0xFF0A1018), Color(0xFF18212D)))
    } else {
        Brush.verticalGradient(
            listOf(
                themedColor(0xFF050808, 0xFFFFFFFF),
                themedColor(0xFF1D2227, 0xFFE4E8ED)
            )
        )
    }
    // The shadow elevation is 5dp when selected and 1dp otherwise, with the same modifier order as
    // raisedPanel.
    return shadow(if (selected) 5.dp else 1.dp, shape, clip = false)
        .clip(shape)
        .background(fill)
        .border(
            1.dp,
            if (selected) Color(0xFF34485E) else themedColor(0xFF2D363D, 0xFFB6C4D8),
            shape
        )
}

@Composable
fun RaisedActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    secondary: Boolean = false,
    compact: Boolean = false,
    accent: Color = LocalZbvPalette.current.blue,
    errorFlash: Boolean = false,
    // raised = false keeps the button flat; iconOnly drops the content padding so a lone glyph fits.
    raised: Boolean = true,
    iconOnly: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // Remembering the source keeps one instance across recompositions; it is passed to Button
    // below, so pressed reflects that Button's own touches.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The scale animates toward 0.98 only while the button is pressed and enabled; it is applied
    // in graphicsLayer, so the drawing shrinks but the layout size does not.
    val buttonContentScale by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.98f else 1f,
        label = "buttonPress"
    )
    val shape = RoundedCornerShape(if (compact) 11.dp else 15.dp)
    // Branch order sets priority: disabled beats errorFlash, which beats secondary. For example,
    // enabled = false with errorFlash = true still gets the disabled fill. The accent is used only
    // by the final, primary branch.
    val fill = when {
        !enabled -> Brush.verticalGradient(
            listOf(
                themedColor(0xFF171B1E, 0xFFF3F3F3),
                themedColor(0xFF141819, 0xFFFFFFFF)
            )
        )
        errorFlash -> Brush.verticalGradient(listOf(Color(0xFF9D3C49), Color(0xFF6D2632)))
        secondary -> Brush.verticalGradient(
            listOf(
                themedColor(0xFF050808, 0xFFFFFFFF),
                themedColor(0xFF1D2227, 0xFFDCE1E7)
            )
        )
        else -> Brush.verticalGradient(
            listOf(
                accent.copy(alpha = 0.16f).compositeOver(Color(0xFF020609)),
                accent.copy(alpha = 0.12f).compositeOver(Color(0xFF101619))
            )
        )
    }
    // Only a secondary button with a palette whose dark flag is false takes the palette blue;
    // every other case uses the same gray.
    val contentColor = when {
        secondary && LocalZbvPalette.current.dark -> Color(0xFFC8CED5)
        secondary -> LocalZbvPalette.current.blue
        else -> Color(0xFFC8CED5)
    }

    Button(
        onClick = onClick,
        modifier = modifier
            .graphicsLayer {
                scaleX = buttonContentScale
                scaleY = buttonContentScale
            }
            .shadow(
                elevation = if (enabled && !pressed && raised) {
                    if (LocalZbvPalette.current.dark) {
                        if (compact) 7.dp else 11.dp
                    } else {
                        if (compact) 4.dp else 7.dp
                    }
                } else {
                    1.dp
                },
                shape = shape,
                clip = false
            )
            .background(fill, shape)
            .border(
                BorderStroke(
                    1.dp,
                    Brush.verticalGradient(
                        listOf(
                            if (enabled) {
                                // This is the top color of the border gradient; its bottom color
                                // is the 45%-alpha value below, whatever the button's state.
                                if (secondary) themedColor(0xFF2D363D, 0xFFADB7C4) else Color(0xFF2D4354)
                            } else {
                                themedColor(0xFF454A54, 0xFFCCD5E2)
                            },
                            themedColor(0xFF394650, 0xFF8893A3).copy(alpha = 0.45f)
                        )
                    )
                ),
                shape
            ),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = contentColor,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = themedColor(0xFF767E8D, 0xFF8792A4)
        ),
        contentPadding = if (iconOnly) PaddingValues(0.dp) else PaddingValues(horizontal = if (compact) 10.dp else 14.dp, vertical = if (compact) 8.dp else 12.dp),
        interactionSource = interactionSource
    ) {
        // Content gets labelLarge at 16sp, so text in every variant, compact included, has the
        // same size.
        ProvideTextStyle(
            MaterialTheme.typography.labelLarge.copy(fontSize = 16.sp)
        ) {
            content()
        }
    }
}

@Composable
fun AppCredit(modifier: Modifier = Modifier) {
    CreditWordmark(modifier = modifier)
}

@Composable
fun DepthDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
) {
    // A transparent container lets the 28dp raisedPanel gradient and border show as the dialog
    // surface.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        modifier = Modifier.raisedPanel(radius = 28.dp),
        title = title,
        text = text,
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        containerColor = Color.Transparent
    )
}
