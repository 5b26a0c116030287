/*
 * Robolectric tests for MachineStore, backed by the application's SharedPreferences. They cover a
 * saved record read back with its inputs and result, stored JSON trimmed to the newest entry per
 * machine when read, and the message thrown when editing an unknown id.
 */
package com.example.benytest

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = MachineStore(app)
    private val inputs = MachineInputs(90.0, 10.0, 300.0, 20.0, 200.0)

    @Test fun recordsComeBackWithTheirInputs() {
        val now = System.currentTimeMillis()
        store.save(MachineRecord("a", 1, now, now, now + 600_000, inputs.parameters(), "Laufzeit: 10 min"))
        // Reading through a second MachineStore shows the record came from storage, not the first
        // instance.
        val read = MachineStore(app).all().single()
        assertEquals(inputs, read.inputs)
        assertEquals("Laufzeit: 10 min", read.result)
    }

    @Test fun oldEntriesAreRepairedToTheLatestPerMachine() {
        val now = System.currentTimeMillis()
        fun entry(id: String, savedAt: Long) = JSONObject().put("id", id).put("machine", 6).put("calculatedAt", now)
            .put("savedAt", savedAt).put("endAt", now + 600_000).put("parameters", inputs.parameters()).put("result", "")
        val prefs = app.getSharedPreferences("machine_records", Context.MODE_PRIVATE)
        // Both entries are for machine 6, and "new" was saved one millisecond later. commit writes
        // synchronously, so all() sees both entries.
        prefs.edit().putString("records", JSONArray().put(entry("new", now)).put(entry("old", now - 1)).toString()).commit()
        assertEquals(listOf("new"), store.all().map { it.id })
        // The trimmed list is also written back, leaving one stored entry.
        assertEquals(1, JSONArray(prefs.getString("records", "[]")).length())
    }

    @Test fun editingAMissingRecordFailsWithItsMessage() {
        // No record was saved under "gone", so editD2 throws.
        val error = assertThrows(IllegalStateException::class.java) { store.editD2("gone", 5.0) }
        assertEquals("Maschine ist nicht mehr aktiv.", error.message)
    }
}
