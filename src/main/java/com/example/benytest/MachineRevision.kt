package com.example.benytest

import java.util.Locale

object MachineRevision {
    fun recalculate(record: MachineRecord, buildCm: Double, now: Long): MachineRecord {
        val normalized = ReminderRules.normalize(record, now)
        // Only managed records that are paused or still running may be recalculated.
        require(ReminderRules.managed(normalized) && (normalized.state == "PAUSED" || normalized.endAt > now))
        // Alt-Datensätze ohne typisierte Parameter werden aus dem
        // gespeicherten Text geborgen. Sind weder Modell noch Text
        // vorhanden, wird abgebrochen statt geschätzt.
        val source = normalized.inputs ?: MachineInputs.fromParameters(normalized.parameters)
        checkNotNull(source) { "Parameter fehlen. Bitte Laufzeit neu berechnen und speichern." }
        // Only the build diameter changes; core, thickness, cycles and feed are kept from the
        // source.
        val inputs = source.copy(buildCm = buildCm)
        require(inputs.valid())

        val lengthMm =
            RollCalculator.lengthMm(inputs.coreMm, inputs.buildCm, inputs.thicknessUm)

        // Nur endliche, plausible Längen und Laufzeiten werden übernommen.
        val minutes = RollCalculator.minutes(lengthMm, inputs.cycles, inputs.feedMm)
        // A runtime under one minute is rejected, so the duration is never zero.
        require(lengthMm.isFinite() && minutes.isFinite() &&
            lengthMm <= 1E12 && minutes in 1.0..1E9)
        // Fractional minutes are truncated, e.g. 90.7 min becomes 90 min, 5,400,000 ms.
        val duration = minutes.toLong() * 60_000
        val meters = RollCalculator.lengthMeters(lengthMm)
        val result = "Folienlänge: ${
            "%,.1f".format(Locale.GERMANY, meters)
        } m\nLaufzeit: ${minutes.toLong()} min"

        // Absolute Endzeit und Eingabeparameter beschreiben dieselbe neue
        // Berechnung; die Benachrichtigung wird zurückgesetzt.
        return normalized.copy(
            calculatedAt = now,
            savedAt = now,
            endAt = now + duration,
            parameters = inputs.parameters(),
            result = result,
            notifiedAt = 0L,
            pausedAt = if (normalized.state == "PAUSED") now else 0L,
            inputs = inputs
        )
    }

    fun restart(record: MachineRecord, buildCm: Double, now: Long): MachineRecord {
        // Only records that can be dismissed may be restarted.
        require(ReminderRules.canDismiss(record, now))
        // Endzeit knapp in die Zukunft setzen, damit recalculate den
        // Datensatz als laufend akzeptiert.
        val zeroed = record.copy(
            endAt = now + 1,
            state = "ACTIVE",
            notifiedAt = 0L,
            pausedAt = 0L,
            pauseUntil = 0L
        )
        // The state has already been reset to ACTIVE, so the paused branch in recalculate does not
        // apply.
        return recalculate(zeroed, buildCm, now)
    }
}
