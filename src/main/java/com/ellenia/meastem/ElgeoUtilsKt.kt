@file:JvmName("ElgeoUtilsKt")

package com.ellenia.meastem

const val prm_array_length = 79
const val StepADC = 0.005

const val begin_prog = 512
const val call_test_meas = 515
const val call_meas_uaccum = 519

const val adr_bufm_1 = 222
const val adr_data0 = 666           //Буфер для начальных измерений
const val adr_data1 = 814           //Буфер для измерений во время импульса
/**
 * These addresses are not listed in address order, so compare by value when adding one.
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
/**
 * Same address as adr_array, so both names refer to one location.
 */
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
