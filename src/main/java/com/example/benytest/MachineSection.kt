package com.example.benytest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

val Dim @Composable get() = LocalZbvPalette.current.muted

private val Accent @Composable get() = LocalZbvPalette.current.blue

@Composable
private fun machineTypeName(type: MachineType) = when (type) {
    MachineType.NEEDLE_FELT_MSF200 -> "Nadelfilz MSF 200"
    MachineType.NONWOVEN_RA3000 -> "Vliesanlage RA 3000"
}

@Composable
private fun machineShortName(type: MachineType) = when (type) {
    MachineType.NEEDLE_FELT_MSF200 -> "MSF 200"
    MachineType.NONWOVEN_RA3000 -> "RA 3000"
}

/**
 * Formats epoch milliseconds as a 24-hour clock time in the device's current time zone. The date
 * is dropped, so an end time after midnight shows only its hour, e.g. 00:20.
 */
private fun timeText(time: Long) = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))

@Composable
private fun MachineEndTime(label: String, time: Long) {
    val purple = LocalZbvPalette.current.purple
    val green = LocalZbvPalette.current.mint
    // FlowRow lets the pause estimate wrap below the plain end time when the width is too narrow
    // for both.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(buildAnnotatedString {
            withStyle(SpanStyle(purple)) { append("$label: ~ ") }
            withStyle(SpanStyle(Color.White)) { append(timeText(time)) }
        }, fontSize = 16.sp)
        Text(buildAnnotatedString {
            withStyle(SpanStyle(green)) { append("Mit 30 min Pause: ") }
            // Adds a fixed 30-minute break to the estimate: 30 × 60,000 ms = 1,800,000 ms, so an
            // end time of 14:45 shows 15:15 with the pause.
            withStyle(SpanStyle(Color.White)) { append(timeText(time + 30 * 60_000L)) }
        }, fontSize = 16.sp)
    }
}
