/*
 * Holds a one-way unlock flag, set when the tap detector accepts a logo tap.
 */
package com.example.benytest

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class EasterEggState : ViewModel() {
    private val detector = TapBurstDetector()
    var unlocked by mutableStateOf(false)
        private set

    fun tapLogo() {
        // After unlocking, taps no longer reach the detector and the flag never resets.
        if (!unlocked && detector.tap(SystemClock.elapsedRealtime())) {
            unlocked = true
        }
    }
}
