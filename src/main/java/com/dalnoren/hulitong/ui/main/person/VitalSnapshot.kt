/*
 * Holds the latest blood pressure and glucose values; any of them may be null.
 */
package com.dalnoren.hulitong.ui.main.person

data class VitalSnapshot(val systolic: Int?, val diastolic: Int?, val glucose: Float?)
