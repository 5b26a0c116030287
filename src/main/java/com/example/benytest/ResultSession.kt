/*
 * Holds the latest result as Compose state that outlives configuration changes. Each publish bumps
 * revision, so an equal snapshot still counts as new; dismiss leaves revision unchanged.
 */
package com.example.benytest

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class ResultSession : ViewModel() {
    var result by mutableStateOf<ResultSnapshot?>(null)
        private set
    var revision by mutableStateOf(0)
        private set
    fun publish(result: ResultSnapshot) { this.result = result; revision++ }
    fun dismiss() { result = null }
}
