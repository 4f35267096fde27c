/*
 * Declares named integer and double constants, plus shared helpers for a parameter file and a time
 * grid. readNormPRM uses the private little-endian readers to decode four floats from a file into
 * the shared knormTEM array, replacing its built-in values. calcTimePoints turns a fixed table of
 * window multipliers into window boundaries and one time per window.
 */
package com.ellenia.meastem

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

const val prm_array_length = 79
const val StepADC = 0.005

const val begin_prog = 512
const val call_test_meas = 515
const val call_meas_uaccum = 519

const val adr_bufm_1 = 222
const val adr_data0 = 666           //Буфер для начальных измерений
const val adr_data1 = 814           //Буфер для измерений во время импульса
/**
 * These are named values from 0x3F90 to 0x3FCA; adr_Nac and adr_array both equal 0x3F91.
 */
const val adr_regim = 0x3F90
const val adr_array = 0x3F91
const val adr_NpointI = 0x3F92
const val adr_NpointP = 0x3F93
const val adr_Uaccum = 0x3F94
const val adr_Ne = 0x3F95
const val adr_Ns = 0x3F96
const val adr_NidleI = 0x3F97
const val adr_NidleP = 0x3F98
const val adr_Nse = 0x3F9A
const val adr_NintrI = 0x3FA1
const val adr_NintrP = 0x3FA2
const val adr_NacRough = 0x3FBC
const val adr_Ndif = 0x3FCA
const val adr_Nac = 0x3F91
const val adr_Tperiod = 0x3FAD
const val adr_Tscale = 0x3FAE
const val adr_Ucur = 0x3FAF
const val adr_Ucomp = 0x3FB2
const val adr_SignComp = 0x3FB3
const val adr_Umax = 0x3FB4
const val adr_U1sign = 0x3FB9
const val adr_vsync = 0x3FB7
const val adr_rangeC = 0x3FC4
const val adr_rangeP = 0x3FC2
const val adr_NmeasC = 0x3FB0
const val adr_temregim = 0x3FC1
const val adr_shorting = 0x3FC0
const val adr_filtr = 0x3FBF
const val adr_range = 0x3FBD
const val adr_Level0 = 0x3FA4
const val adr_Level1 = 0x3FA6

class ElgeoUtils {
    companion object {
        var lastFilePath : String = ""
        var lastFileName : String = ""
        /**
         * These four built-in coefficients are used until readNormPRM overwrites them.
         */
        var knormTEM = doubleArrayOf(1.255, 1.255, 1.255, 1.1718)
        var canIncrement: Boolean = false

        /**
         * Two bytes are read low byte first and sign-extended, so FF FF gives -1.
         */
        private fun readShort(s: DataInputStream): Int {
            val buf = ByteArray(2)
            s.readFully(buf)
            val bb = ByteBuffer.wrap(buf)
            bb.order(ByteOrder.LITTLE_ENDIAN)
            return bb.getShort(0).toInt()
        }

        /**
         * Four bytes are read low byte first as an IEEE float and widened to Double.
         */
        private fun readFloat(s: DataInputStream): Double {
            val buf = ByteArray(4)
            s.readFully(buf)
            val bb = ByteBuffer.wrap(buf)
            bb.order(ByteOrder.LITTLE_ENDIAN)
            return bb.getFloat(0).toDouble()
        }

        fun readNormPRM(path: String) {
            val file = File(path)
            // Read whole, so the file is closed even when it is too short.
            val fStream = ByteArrayInputStream(file.readBytes())
            val s = DataInputStream(fStream)
            // Only the first 16 bytes are used. A shorter file makes readFully throw EOFException
            // after the earlier entries have already been replaced.
            for (i in 0..3) {
                knormTEM[i] = readFloat(s)
            }
            s.close()
        }

        fun calcTimePoints(size: Int): Pair<DoubleArray, DoubleArray> {
            // The table holds 75 entries, and m[0] is never read, so size must be between 1 and
            // 74.
            val m = intArrayOf(
                2, 2, 2, 2, 2, 2, 2,
                2, 2, 2, 4, 4, 4, 4, 6, 6, 8, 8, 10,
                10, 12, 16, 16, 20, 22, 26, 30, 36,
                40, 46, 52, 62, 70, 82, 92, 108,
                126, 142, 166, 192, 220, 254, 292,
                338, 388, 450, 516, 596, 688, 794,
                914, 1054, 1214, 1402, 1614, 1864,
                2148, 2476, 2854, 3292, 3796, 4376,
                5046, 5818, 6708, 7734, 8918, 10282,
                11854, 13670, 15760, 18172, 20952,
                24158, 27852
            )

            val t = DoubleArray(size)
            val timePoints = DoubleArray(size + 1)
            // Boundaries start at 10, and each window i spans 5*m[i] beyond the one before, so
            // with m[1]=2 the next boundary is 20 and timePoints[10]=120.
            timePoints[0] = 10.0
            t[0] = timePoints[0]/2.0 - 2.5
            for (i in 1..size) {
                timePoints[i] = timePoints[i-1] + 5.0*m[i].toDouble()
            }
            // Each t[i] is the centre of its window minus 2.5. For i=10, timePoints[9]=100 and
            // m[10]=4, which gives 107.5; t[0], from the window 0 to 10, is 2.5.
            for (i in 1..size-1) {
                t[i] = timePoints[i-1] + 2.5*(m[i].toDouble()-1.0)
            }
            return Pair(t, timePoints)
        }
    }
}
