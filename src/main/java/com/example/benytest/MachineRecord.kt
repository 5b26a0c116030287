package com.example.benytest

/**
 * Times are epoch-style longs where 0 means unset for notifiedAt, pausedAt and pauseUntil.
 */
data class MachineRecord(
    val id: String,
    val machine: Int,
    val calculatedAt: Long,
    val savedAt: Long,
    val endAt: Long,
    val parameters: String,
    val result: String,
    val state: String = "ACTIVE",
    val notifiedAt: Long = 0L,
    val pausedAt: Long = 0L,
    val pauseUntil: Long = 0L,
    val inputs: MachineInputs? = null
)

/** The numbered machines ("Bahn") a run can be saved to. */
val machineNumbers = 1..12
