@file:JvmName("MeasurementActivityKt")

package com.ellenia.meastem

/**
 * Matches the largest size calcTimePoints accepts, since its table has 75 entries.
 */
const val NpointPMax = 74
