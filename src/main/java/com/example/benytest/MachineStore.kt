/*
 * Keeps machine records as one JSON array string under the key "records" in the private
 * "machine_records" preferences. Every public operation runs under one shared lock. Each one reads
 * the whole list through all(), builds a new list with ReminderRules, MachineRevision or a plain
 * copy, and writes the whole list back with a synchronous commit. all() writes too whenever
 * ReminderRules.currentMachines changes the stored list, so even a read can change storage.
 */
package com.example.benytest

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class MachineStore(context: Context) {
    /**
     * Uses applicationContext so the store does not hold on to an activity; every instance opens
     * the same preferences file.
     */
    private val prefs = context.applicationContext.getSharedPreferences("machine_records", Context.MODE_PRIVATE)

    /**
     * Returns the list as it comes out of ReminderRules.currentMachines, not the raw stored one. A
     * missing "records" key reads as an empty array. A record without id, machine, the three
     * timestamps, parameters or result makes the getter throw JSONException.
     */
    fun all(): List<MachineRecord> = synchronized(lock) {
        val records = JSONArray(prefs.getString("records", "[]") ?: "[]").let { array ->
            List(array.length()) { index ->
                array.getJSONObject(index).let { item ->
                    val id = item.getString("id")
                    val machine = item.getInt("machine")
                    val calculatedAt = item.getLong("calculatedAt")
                    val savedAt = item.getLong("savedAt")
                    val endAt = item.getLong("endAt")
                    val parameters = item.getString("parameters")
                    val result = item.getString("result")
                    val state = item.optString("state", "ACTIVE")
                    val notifiedAt = item.optLong("notifiedAt", 0L)
                    val pausedAt = item.optLong("pausedAt", 0L)
                    val pauseUntil = item.optLong("pauseUntil", 0L)
                    // Stored inputs are kept only if all five numbers parse and
                    // MachineInputs.valid accepts them. A missing object, a missing or non-numeric
                    // number, or a rejected set all fall back to MachineInputs.fromParameters on
                    // the stored parameters text.
                    val machineInputs = item.optJSONObject("inputs")?.let { inputs ->
                        runCatching {
                            MachineInputs(
                                inputs.getDouble("coreMm"),
                                inputs.getDouble("buildCm"),
                                inputs.getDouble("thicknessUm"),
                                inputs.getDouble("cycles"),
                                inputs.getDouble("feedMm")
                            )
                        }.getOrNull()?.takeIf(MachineInputs::valid)
                    } ?: MachineInputs.fromParameters(parameters)
                    MachineRecord(
                        id,
                        machine,
                        calculatedAt,
                        savedAt,
                        endAt,
                        parameters,
                        result,
                        state,
                        notifiedAt,
                        pausedAt,
                        pauseUntil,
                        machineInputs
                    )
                }
            }
        }
        // If currentMachines returns a list that is not equal to the stored one, that list is
        // written back before it is returned.
        val repaired = ReminderRules.currentMachines(records, System.currentTimeMillis())
        if (repaired != records) write(repaired)
        repaired
    }

    // Write the changed snapshot inside the same lock that produced or read it.
    fun save(record: MachineRecord) = synchronized(lock) {
        // A record without inputs is saved with inputs derived from its parameters text, the same
        // fallback all() uses. The merged list comes from ReminderRules.replace.
        write(
        ReminderRules.replace(
        all(),
        record.copy(inputs = record.inputs ?: MachineInputs.fromParameters(record.parameters))
        )
        )
    }

    /**
     * An unknown id throws IllegalStateException with the message given to error(). Otherwise the
     * recalculated record replaces the old one at the same list position.
     */
    fun editD2(id: String, buildCm: Double): MachineRecord = synchronized(lock) {
        val list = all()
        val updated = MachineRevision.recalculate(
            list.firstOrNull { it.id == id } ?: error("Maschine ist nicht mehr aktiv."),
            buildCm,
            System.currentTimeMillis(),
        )
        write(list.map { if (it.id == id) updated else it })
        updated
    }

    /**
     * Unlike editD2, this removes the old entry first and passes the new one through
     * ReminderRules.replace, so that function decides its place in the list.
     */
    fun restart(id: String, buildCm: Double): MachineRecord = synchronized(lock) {
        val list = all()
        val updated = MachineRevision.restart(
            list.firstOrNull { it.id == id } ?: error("Eintrag nicht gefunden."),
            buildCm,
            System.currentTimeMillis()
        )
        write(ReminderRules.replace(list.filterNot { it.id == id }, updated))
        updated
    }

    fun stop(id: String) = synchronized(lock) {
        val now = System.currentTimeMillis()
        write(
            all().map {
                // Freezes endAt at ReminderRules.projectedEnd for now and clears both pause times.
                // An unknown id rewrites the list unchanged.
                if (it.id == id) it.copy(
                    endAt = ReminderRules.projectedEnd(it, now),
                    state = "STOPPED",
                    pausedAt = 0L,
                    pauseUntil = 0L
                ) else it
            }
        )
    }

    fun stopAll() = synchronized(lock) { write(ReminderRules.stopAll(all(), System.currentTimeMillis())) }

    fun dismissFinished(id: String) = synchronized(lock) {
        write(ReminderRules.dismissFinished(all(), id, System.currentTimeMillis()))
    }

    fun pause(ids: Set<String>, minutes: Int? = null) = synchronized(lock) {
        write(ReminderRules.pauseSelected(all(), ids, System.currentTimeMillis(), minutes))
    }

    fun resume(ids: Set<String>) = synchronized(lock) {
        write(ReminderRules.resumeSelected(all(), ids, System.currentTimeMillis()))
    }

    /**
     * Takes the time from the caller, while the other operations read the clock themselves.
     */
    fun markNotified(id: String, now: Long) = synchronized(lock) {
        write(all().map { if (it.id == id) it.copy(notifiedAt = now) else it })
    }

    // Persist synchronously and fail if the commit did not succeed
    private fun write(records: List<MachineRecord>) {
        val array = JSONArray()
        records.forEach {
            val item = JSONObject()
                .put("id", it.id)
                .put("machine", it.machine)
                .put("calculatedAt", it.calculatedAt)
                .put("savedAt", it.savedAt)
                .put("endAt", it.endAt)
                .put("parameters", it.parameters)
                .put("result", it.result)
                .put("state", it.state)
                .put("notifiedAt", it.notifiedAt)
                .put("pausedAt", it.pausedAt)
                .put("pauseUntil", it.pauseUntil)
            it.inputs?.let { m ->
                item.put(
                    "inputs",
                    JSONObject()
                        .put("coreMm", m.coreMm)
                        .put("buildCm", m.buildCm)
                        .put("thicknessUm", m.thicknessUm)
                        .put("cycles", m.cycles)
                        .put("feedMm", m.feedMm)
                )
            }
            array.put(item)
        }
        // commit() writes synchronously and returns false on failure; check turns that into an
        // IllegalStateException carrying the given message.
        check(prefs.edit().putString("records", array.toString()).commit()) { "Speichern fehlgeschlagen." }
    }

    /**
     * Held in the companion, so all MachineStore instances in the process share one lock. The
     * nested all() and write calls inside the synchronized blocks work because JVM monitors are
     * reentrant.
     */
    companion object { private val lock = Any() }
}
