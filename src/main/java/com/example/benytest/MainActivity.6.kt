package com.example.benytest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Labelled numeric input with an optional accessory next to the label, a unit suffix
// and an error state.
@Composable
private fun NumberField(
    label: String,
    unit: String,
    value: String,
    hint: String,
    modifier: Modifier,
    focusRequester: FocusRequester? = null,
    invalid: Boolean = false,
    accessory: (@Composable () -> Unit)? = null,
    onChange: (String) -> Unit,
) {
    // Stacked label / field: the label sits ABOVE the input.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // Minimum height of 32dp keeps the field at the same vertical position whether or not an
        // accessory is passed, so fields in one row stay aligned.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 32.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f makes the label take all width the accessory leaves, so the accessory is
            // pushed to the row's end and the label shrinks or wraps first when space is short.
            Text(label, modifier = Modifier.weight(1f), color = muted, fontSize = 15.sp)
            // accessory sits at the end of the label row, above the field.
            accessory?.invoke()
        }
        // Raw text is passed through unparsed; the caller validates it and sets invalid. The
        // Decimal keyboard only changes which keys are offered, so pasted or typed non-numeric
        // text can still arrive in onChange.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            isError = invalid,
            placeholder = { Text(hint, fontSize = 16.sp, color = muted.copy(alpha = 0.55f)) },
            suffix = { Text(unit, fontSize = 13.sp, color = muted) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 18.sp),
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier
                .fillMaxWidth()
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = themedColor(0xFF030608, 0xFFFFFFFF),
                unfocusedContainerColor = themedColor(0xFF000000, 0xFFFFFFFF),
                focusedBorderColor = blue,
                unfocusedBorderColor = themedColor(0xFF2A343E, 0xFFB9C5D8),
            ),
        )
    }
}
