/*
 * Plain JUnit tests, run without Robolectric, of ReminderRules, MachineRevision, MachineInputs,
 * RollCalculator and TapBurstDetector. The records come from record: they start at 0, end at 100
 * minutes by default and have the id "r" plus the machine. All times are plain milliseconds, so
 * each expected value can be worked out by hand.
 */
package com.example.benytest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the machine jobs: pauses, ends, dismissing, the record per machine, revisions. */
class RulesTest {
    /**
     * Milliseconds per minute, the unit all times below are built from.
     */
    private val minute = 60_000L
    private val inputs = MachineInputs(90.0, 10.0, 300.0, 20.0, 200.0)
    private fun record(machine: Int = 1, endAt: Long = 100 * minute, savedAt: Long = 0L, id: String = "r$machine") =
        MachineRecord(id, machine, 0L, savedAt, endAt, inputs.parameters(), "", inputs = inputs)

    @Test fun pauseFreezesTheRemainingTimeAndResumeMovesTheEnd() {
        // Paused at minute 10 of 100, the run has 90 minutes left, still 90 at minute 50. Seen
        // from minute 40 the end is 40 + 90 = 130. Pausing also clears notifiedAt, and an untimed
        // pause has no alarm.
        val paused = ReminderRules.pause(record().copy(notifiedAt = 5L), 10 * minute)
        assertEquals("PAUSED", paused.state)
        assertEquals(0L, paused.notifiedAt)
        assertEquals(90 * minute, ReminderRules.remainingMs(paused, 50 * minute))
        assertEquals(130 * minute, ReminderRules.projectedEnd(paused, 40 * minute))
        assertNull(ReminderRules.nextAlarm(paused))
        val resumed = ReminderRules.resume(paused, 40 * minute)
        assertEquals("ACTIVE", resumed.state)
        assertEquals(130 * minute, resumed.endAt)
        // A finished run is not paused, and pauses last 1 to 10080 minutes.
        assertEquals("ACTIVE", ReminderRules.pause(record(), 100 * minute).state)
        assertThrows(IllegalArgumentException::class.java) { ReminderRules.pause(record(), 0L, 10081) }
    }

    @Test fun aTimedPauseEndsByItselfAtItsTime() {
        // A 10-minute pause from 0 lasts to minute 10 and moves the end from 100 to 110. The alarm
        // falls at 95, which puts LEAD_MS at 15 minutes.
        val paused = ReminderRules.pause(record(), 0L, 10)
        assertEquals(10 * minute, paused.pauseUntil)
        assertEquals(110 * minute, ReminderRules.projectedEnd(paused, 5 * minute))
        assertEquals(95 * minute, ReminderRules.nextAlarm(paused))
        // normalize at minute 15, past pauseUntil, ends the pause by itself and keeps the end at
        // 110.
        val later = ReminderRules.normalize(paused, 15 * minute)
        assertEquals("ACTIVE", later.state)
        assertEquals(110 * minute, later.endAt)
        // At minute 96 the alarm time of 95 has passed, so the run is due unless notifiedAt is
        // already set.
        assertTrue(ReminderRules.isDue(later, 96 * minute))
        assertFalse(ReminderRules.isDue(later.copy(notifiedAt = 1L), 96 * minute))
    }

    @Test fun onlyFinishedOrEndedRunsCanBeDismissed() {
        // At time 20 a run ending at 10 can be dismissed and one ending at 30 cannot. A paused run
        // cannot be dismissed even after its old end, and a STOPPED one can be dismissed before
        // its end.
        assertTrue(ReminderRules.canDismiss(record(endAt = 10L), 20L))
        assertFalse(ReminderRules.canDismiss(record(endAt = 30L), 20L))
        assertFalse(ReminderRules.canDismiss(ReminderRules.pause(record(endAt = 30L), 10L), 40L))
        assertTrue(ReminderRules.canDismiss(record(endAt = 30L).copy(state = "STOPPED"), 20L))
        // Dismissing r2, still running, keeps both records; dismissing r1, which ended at 10,
        // leaves only r2.
        val kept = ReminderRules.dismissFinished(listOf(record(1, endAt = 10L), record(2, endAt = 30L)), "r2", 20L)
        assertEquals(2, kept.size)
        assertEquals(listOf("r2"), ReminderRules.dismissFinished(kept, "r1", 20L).map { it.id })
    }

    @Test fun theLatestRecordStandsForItsMachine() {
        // Machine 4 has records saved at 5, 9 and 9, and the later of the two at 9, "newer",
        // stands for it. Machine 2's record ended at 10, so at 20 it is FINISHED.
        val records = listOf(record(4, savedAt = 5L, id = "old"), record(4, savedAt = 9L, id = "new"),
            record(4, savedAt = 9L, id = "newer"), record(2, endAt = 10L))
        val current = ReminderRules.currentMachines(records, 20L)
        assertEquals(listOf("r2", "newer"), current.map { it.id })
        assertEquals("FINISHED", current.first().state)
        // With ends of 50, 50, 40 and 60, machine 2 comes first, then the tie at 50 as 1 before 3;
        // 5 is dropped since only three are kept.
        val soonest = ReminderRules.soonestMachines(listOf(record(3, 50L), record(1, 50L), record(2, 40L), record(5, 60L)), 0L)
        assertEquals(listOf(2, 1, 3), soonest.map { it.machine })
        // A newer record for machine 4 takes the place of its old one, while machine 13 is
        // refused.
        assertEquals(listOf("r1", "new"), ReminderRules.replace(listOf(record(1, savedAt = 1L), record(4, savedAt = 2L)),
            record(4, savedAt = 3L, id = "new")).map { it.id })
        assertThrows(IllegalArgumentException::class.java) { ReminderRules.replace(emptyList(), record(13)) }
    }

    @Test fun recalculatingKeepsTheInputsButTheNewD2() {
        val now = 10 * minute
        // D2 changes to 5 cm. The end becomes now plus the whole minutes of the new length, and
        // the parameters text is rebuilt from the changed inputs.
        val changed = MachineRevision.recalculate(record(), 5.0, now)
        assertEquals(5.0, changed.inputs!!.buildCm, 0.0)
        val minutes = RollCalculator.minutes(RollCalculator.lengthMm(90.0, 5.0, 300.0), 20.0, 200.0).toLong()
        assertEquals(now + minutes * minute, changed.endAt)
        assertEquals(inputs.copy(buildCm = 5.0).parameters(), changed.parameters)
        // A paused run stays paused, with its pause start moved to now.
        val paused = MachineRevision.recalculate(ReminderRules.pause(record(), 0L), 5.0, now)
        assertEquals("PAUSED", paused.state)
        assertEquals(now, paused.pausedAt)
        // Ended runs, runs without parameters and implausible lengths are refused.
        assertThrows(IllegalArgumentException::class.java) { MachineRevision.recalculate(record(endAt = 5L), 5.0, now) }
        assertThrows(IllegalStateException::class.java) {
            MachineRevision.recalculate(record().copy(parameters = "", inputs = null), 5.0, now)
        }
        assertThrows(IllegalArgumentException::class.java) { MachineRevision.recalculate(record(), 1e7, now) }
    }

    @Test fun onlyDismissableRunsRestart() {
        // Restarting an ended run at 20 ms with D2 10 sets it ACTIVE and clears notifiedAt. It
        // ends 50 minutes later, the run time of these inputs. An active run is refused.
        val restarted = MachineRevision.restart(record(endAt = 5L).copy(notifiedAt = 3L), 10.0, 20L)
        assertEquals("ACTIVE", restarted.state)
        assertEquals(0L, restarted.notifiedAt)
        assertEquals(20L + 50 * minute, restarted.endAt)
        assertThrows(IllegalArgumentException::class.java) { MachineRevision.restart(record(), 10.0, 20L) }
    }

    @Test fun parametersAreReadBackFromTheirText() {
        // Parameters text must turn back into equal inputs, and a fraction such as 12.5 survives.
        // Partial text or zero cycles give null.
        assertEquals(inputs, MachineInputs.fromParameters(inputs.parameters()))
        assertEquals(12.5, MachineInputs.fromParameters(inputs.copy(thicknessUm = 12.5).parameters())!!.thicknessUm, 0.0)
        assertNull(MachineInputs.fromParameters("D1: 90 mm · D2: 10 cm"))
        assertNull(MachineInputs.fromParameters(inputs.copy(cycles = 0.0).parameters()))
    }

    @Test fun calculatorRoundsAndNeverWeighsBelowZero() {
        // Lengths in mm become metres rounded to one decimal, so 198 866,6 mm is 198,9 m.
        assertEquals(198.9, RollCalculator.lengthMeters(198_866.6), 0.0)
        // A D2 of 0.01 weighs 0, never less. 4 001 mm at 20 and 200 gives 2 minutes, not 1, and a
        // D2 of 0 is refused.
        assertEquals(0.0, RollCalculator.weightKg(RollCalculator.lengthMm(90.0, 0.01, 300.0), 10.0, 300.0, 0.91), 0.0)
        assertEquals(2.0, RollCalculator.minutes(4_001.0, 20.0, 200.0), 0.0)
        assertThrows(IllegalArgumentException::class.java) { RollCalculator.lengthMm(90.0, 0.0, 300.0) }
    }

    @Test fun tenTapsWithinFiveSecondsUnlockOnce() {
        val detector = TapBurstDetector()
        // Nine taps 100 ms apart, from 0 to 800, do not unlock.
        assertFalse((0L until 9L).map { detector.tap(it * 100) }.any { it })
        // A clock that goes back starts the burst again.
        assertFalse(detector.tap(50L))
        assertFalse((1L until 9L).map { detector.tap(50L + it) }.any { it })
        // The tap at 50 started a new burst, and 51 to 58 brought it to nine taps. The tap at 60
        // is the tenth and unlocks, and 70 right after does not.
        assertTrue(detector.tap(60L))
        assertFalse(detector.tap(70L))
    }
}
