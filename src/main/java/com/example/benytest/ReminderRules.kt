/*
 * Rules for machine cycle records, with states held as the strings ACTIVE, PAUSED, STOPPED and
 * FINISHED. Each change returns a copied record instead of changing the one passed in. Most
 * queries first pass a record through normalize, which resumes a timed pause that has run out, so
 * reads match the clock without a saved write. The list helpers apply the single-record rules to
 * chosen ids or to the newest record per machine.
 */
package com.example.benytest

object ReminderRules {
    // Lead time before a cycle ends at which the reminder fires
    const val LEAD_MS = 15 * 60_000L
    /**
     * For an end time of 10:00 the alert is at 9:45.
     */
    fun alertAt(endAt: Long) = endAt - LEAD_MS

    /**
     * Only ACTIVE and PAUSED are still running; stopAll leaves every other state untouched, and
     * canDismiss always allows it.
     */
    fun managed(r: MachineRecord) = r.state == "ACTIVE" || r.state == "PAUSED"

    fun normalize(record: MachineRecord, now: Long): MachineRecord =
        if (record.state == "PAUSED" && record.pauseUntil > 0 && now >= record.pauseUntil)
            resume(record, record.pauseUntil) else record

    fun remainingMs(record: MachineRecord, now: Long): Long {
        val r = normalize(record, now)
        // While paused the clock stops at pausedAt: endAt 60 min with pausedAt 40 min gives 20 min
        // at any now; negative results become zero.
        return (r.endAt - if (r.state == "PAUSED") r.pausedAt else now).coerceAtLeast(0L)
    }

    /**
     * A timed pause adds its full planned length, an open one the time paused so far: endAt 60,
     * pausedAt 40, pauseUntil 50 gives 70.
     */
    fun projectedEnd(record: MachineRecord, now: Long): Long =
        if (record.state != "PAUSED") record.endAt else
            record.endAt + ((if (record.pauseUntil > 0) record.pauseUntil else now) - record.pausedAt)
                .coerceAtLeast(0L)

    fun pause(record: MachineRecord, now: Long, minutes: Int? = null): MachineRecord {
        // Timed pauses last 1 to 10080 minutes (seven days); null pauses until resumed.
        require(minutes == null || minutes in 1..10080)
        val r = normalize(record, now)
        // Only a cycle that is active and not yet ended can pause. Clearing notifiedAt lets isDue
        // fire again after the resume.
        return if (r.state == "ACTIVE" && r.endAt > now)
            r.copy(state = "PAUSED", notifiedAt = 0L, pausedAt = now,
                pauseUntil = minutes?.let { now + it * 60_000L } ?: 0L) else r
    }

    fun resume(record: MachineRecord, now: Long): MachineRecord =
        if (record.state != "PAUSED") record else {
            // A late resume counts only up to pauseUntil; an early one counts the time actually
            // paused.
            val resumedAt = if (record.pauseUntil > 0) minOf(now, record.pauseUntil) else now
            // endAt 60, pausedAt 40, resumed at 45 gives endAt 65.
            record.copy(endAt = record.endAt + (resumedAt - record.pausedAt).coerceAtLeast(0L),
                state = "ACTIVE", notifiedAt = 0L, pausedAt = 0L, pauseUntil = 0L)
        }

    /**
     * history first marks overdue active records FINISHED, so only running ones stop, and a paused
     * one keeps its projected extension.
     */
    fun stopAll(records: List<MachineRecord>, now: Long) = history(records, now).map { record ->
        if (managed(record)) record.copy(endAt = projectedEnd(record, now), state = "STOPPED",
            pausedAt = 0L, pauseUntil = 0L) else record
    }

    fun pauseSelected(records: List<MachineRecord>, ids: Set<String>, now: Long, minutes: Int? = null) =
        records.map { if (it.id in ids) pause(it, now, minutes) else it }

    fun resumeSelected(records: List<MachineRecord>, ids: Set<String>, now: Long) =
        records.map { if (it.id in ids) resume(it, now) else it }

    /**
     * An open pause has no alarm; a timed one wakes at pauseUntil or at the lead before its
     * extended end: pauseUntil 50, end 70 gives max(50, 55) = 55.
     */
    fun nextAlarm(record: MachineRecord): Long? = when (record.state) {
        "ACTIVE" -> alertAt(record.endAt)
        "PAUSED" -> if (record.pauseUntil > 0) maxOf(record.pauseUntil, alertAt(projectedEnd(record, record.pauseUntil))) else null
        else -> null
    }

    fun isDue(record: MachineRecord, now: Long): Boolean {
        val r = normalize(record, now)
        // Fires only inside the lead window, before the end, and if not yet notified; paused
        // records are never due.
        return r.state == "ACTIVE" && r.notifiedAt == 0L && r.endAt > now && alertAt(r.endAt) <= now
    }

    fun canDismiss(record: MachineRecord, now: Long): Boolean {
        val current = normalize(record, now)
        // An ACTIVE record can go only once its end has passed; a PAUSED one never can.
        return !managed(current) || current.state == "ACTIVE" && current.endAt <= now
    }

    fun dismissFinished(records: List<MachineRecord>, id: String, now: Long) =
        records.filterNot { it.id == id && canDismiss(it, now) }

    fun history(records: List<MachineRecord>, now: Long) =
        records.map { normalize(it, now) }.map {
            // normalize runs first, so an expired pause's extended end decides whether the record
            // has finished.
            if (it.state == "ACTIVE" && it.endAt <= now) it.copy(state = "FINISHED") else it
        }

    // Latest saved record per machine; on equal savedAt the later entry wins
    fun currentMachines(records: List<MachineRecord>, now: Long) =
        records.groupBy { it.machine }.values
            .map { list -> list.withIndex().maxWith(compareBy<IndexedValue<MachineRecord>> { it.value.savedAt }
                .thenBy { it.index }).value }
            .let { history(it, now) }.sortedBy { it.machine }

    fun runningMachines(records: List<MachineRecord>, now: Long) =
        currentMachines(records, now).filter { managed(it) && (it.state == "PAUSED" || it.endAt > now) }

    fun soonestMachines(records: List<MachineRecord>, now: Long) =
        currentMachines(records, now).filter { it.state == "ACTIVE" && it.endAt > now }
            .sortedWith(compareBy<MachineRecord>{it.endAt}.thenBy{it.machine}).take(3)

    fun replace(records: List<MachineRecord>, record: MachineRecord): List<MachineRecord> {
        // A machine outside machineNumbers throws IllegalArgumentException.
        require(record.machine in machineNumbers)
        // Older records for this machine are dropped. The stable sort by savedAt keeps ties in
        // their old order, with the new record after them.
        return (records.filterNot { it.machine == record.machine } + record).sortedBy { it.savedAt }
    }
}
