/*
 * Immutable value pairing two Long timestamps with parameter and result text.
 */
package com.example.benytest

data class MachineCalculation(
  val calculatedAt: Long,
  val endAt: Long,
  val parameters: String,
  val result: String,
)
