package com.example.benytest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun ResultPanel(
    result: ResultSnapshot,
    modifier: Modifier = Modifier,
    onClose: () -> Unit,
) {
    Box(modifier = modifier.fillMaxWidth().raisedPanel(22.dp, getMint())) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Any mode other than 0 is labelled as a run time.
            Text(
                if (result.mode == 0) "GEWICHT" else "LAUFZEIT",
                color = getMint(), fontWeight = FontWeight.Bold, fontSize = 13.sp, letterSpacing = 1.sp,
                modifier = Modifier.padding(end = 34.dp)
            )
            Text(result.value, color = LocalZbvPalette.current.text, fontWeight = FontWeight.Bold, fontSize = 38.sp)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                // End times appear only for mode 1 with a positive endAt; zero or negative means
                // no end is known, so only the details line shows.
                if (result.mode == 1 && result.endAt > 0L) {
                    val zone = ZoneId.systemDefault()
                    // endAt is epoch milliseconds, shown in the device's default zone, so the
                    // printed times follow the phone's zone setting, not a fixed one.
                    val tripEnd = Instant.ofEpochMilli(result.endAt).atZone(zone)
                    // End time plus a 30-minute break
                    val tripEndWithBreak = Instant.ofEpochMilli(result.endAt + 1_800_000L).atZone(zone)
                    // The 24-hour "HH:mm" pattern drops the date, so an end past midnight shows
                    // only the clock time, e.g. 23:50 plus the break reads 00:20.
                    val timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.GERMANY)
                    Text("Ende: ${tripEnd.format(timeFormatter)}",
                    color = getPurple(), fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                Text("Mit 30 min Pause: ${tripEndWithBreak.format(timeFormatter)}",
                    color = getPurple(), fontWeight = FontWeight.Medium, fontSize = 16.sp)
                }
                Text(result.details, color = getMint(), fontSize = 16.sp, lineHeight = 22.sp)
            }
        }
        // The button is placed last in the Box so it draws above the column and receives taps
        // there.
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).size(48.dp)) {
            Icon(Icons.Filled.Close, contentDescription = null)
        }
    }
}
