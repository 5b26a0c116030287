/*
 * Detaches a lifecycle observer when a Compose disposable effect is disposed.
 */
package com.example.benytest

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverRemover(
    private val activity: ComponentActivity?,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // With a null activity, dispose does nothing.
        activity?.lifecycle?.removeObserver(observer)
    }
}
