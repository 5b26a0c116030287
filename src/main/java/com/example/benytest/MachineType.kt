/*
 * Declares an enum of two constants, whose ordinals are 0 and 1 in declaration order.
 */
package com.example.benytest

enum class MachineType { NEEDLE_FELT_MSF200, NONWOVEN_RA3000 }
