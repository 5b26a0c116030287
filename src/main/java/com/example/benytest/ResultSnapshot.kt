/*
 * An immutable value for one calculation result, passed to ResultSession.publish.
 */
package com.example.benytest

data class ResultSnapshot(val mode: Int, val value: String, val details: String, val calculatedAt: Long,
    val endAt: Long, val parameters: String, val machineResult: String)
