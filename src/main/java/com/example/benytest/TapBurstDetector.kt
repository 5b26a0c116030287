/*
 * Reports a burst on the tenth tap within five seconds; a clock that goes backwards, or a reported
 * burst, clears the stored taps.
 */
package com.example.benytest

class TapBurstDetector {
    private val taps = ArrayDeque<Long>()

    /** True on the tenth tap within 5 seconds. */
    fun tap(now: Long): Boolean {
        if (taps.isNotEmpty() && now < taps.last()) { taps.clear() }
        while (taps.isNotEmpty() && now - taps.first() > 5_000L) { taps.removeFirst() }
        taps.addLast(now)
        return if (taps.size >= 10) { taps.clear(); true } else false
    }
}
