package com.example.benytest

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

suspend fun bringResultIntoView(resultView: BringIntoViewRequester) {
    // Wait briefly, then scroll the result into view
    delay(300)
    resultView.bringIntoView()
}
