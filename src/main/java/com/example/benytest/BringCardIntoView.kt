/*
 * Scrolls the requester registered for a record's machine number into view.
 */
package com.example.benytest

import androidx.compose.foundation.relocation.BringIntoViewRequester

internal suspend fun Map<Int, BringIntoViewRequester>.bringCardIntoView(
    record: MachineRecord
) {
    getValue(record.machine).bringIntoView()
}
