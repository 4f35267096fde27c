/*
 * Stand-in for the TEM sounding instrument on the Bluetooth link, which no machine here has. It
 * runs beside the app under Robolectric and talks over the shadow socket that the app itself makes
 * (Robolectric hands out one socket per test): it reads what the app writes from
 * ShadowBluetoothSocket.getOutputStreamSink() and answers through getInputStreamFeeder().
 * It serves only the commands that ElgeoConnector sends: 8 load a program packet, 9 go to an
 * address, 1 read a data memory word, 2 write one, 3 read a data memory block, 4 write one.
 * Each command byte is echoed, and each answer ends with the marker 14 and the XOR checksum of
 * its data bytes (a goto ends with 14 alone). The routines that a goto "runs" are simulated:
 * 0x207 puts the battery voltage, in tenths, at 0x3F94; 0x203 fills the test block at 0xDE;
 * 0x200 fills the blocks at 0x29A and 0x32E, summed over the accumulations that the parameter
 * block asks for. Each block holds NpointP points (parameter index 2, at 0x3F93) of two words,
 * and the values fall with time.
 */
package com.ellenia.meastem

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.DataInputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class InstrumentStandIn(device: BluetoothDevice) : Thread("instrument stand-in") {
    companion object {
        /**
         * Pairs an instrument as Android's Bluetooth settings would, and switches Bluetooth on.
         */
        fun pair(name: String, address: String = "00:11:22:33:44:55"): BluetoothDevice {
            val device = ShadowBluetoothDevice.newInstance(address)
            shadowOf(device).setName(name)
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
            shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java,
                ClassParameter.from(Int::class.java, BluetoothClass.Device.Major.UNCATEGORIZED)))
            val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
            adapter.setEnabled(true)
            adapter.setBondedDevices(setOf(device))
            return device
        }
    }

    private val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
    private val input = DataInputStream(socket.outputStreamSink)
    private val output = socket.inputStreamFeeder

    /** Program memory, 24-bit words by address. */
    val programMemory = ConcurrentHashMap<Int, Int>()
    /** Data memory, 16-bit words by address. */
    val dataMemory = ConcurrentHashMap<Int, Int>()
    /** The addresses of the routines run, in order. */
    val routines = CopyOnWriteArrayList<Int>()

    @Volatile var batteryTenths = 124
    /** Sends wrong checksums while set. */
    @Volatile var badChecksum = false
    /** Keeps the measurement routine running while set. */
    @Volatile var holdMeasurement = false

    init {
        isDaemon = true
    }

    override fun run() {
        try {
            while (true) {
                serve(input.readUnsignedByte())
            }
        } catch (e: IOException) {
            // The link is closed.
        } catch (e: InterruptedException) {
            // Dropped while measuring.
        }
    }

    /** Drops the link, as an instrument switched off would. */
    fun close() {
        interrupt()
        output.close()
    }

    private fun serve(command: Int) {
        output.write(command)
        output.flush()
        when (command) {
            8 -> {
                val address = readWord()
                val count = readWord()
                var checksum = 0
                for (i in 0 until count) {
                    val b = IntArray(3) { input.readUnsignedByte() }
                    checksum = checksum xor b[0] xor b[1] xor b[2]
                    programMemory[address + i] = b[0] + (b[1] shl 8) + (b[2] shl 16)
                }
                end(checksum)
            }
            9 -> {
                runRoutine(readWord())
                output.write(14)
            }
            1 -> end(sendWord(dataMemory[readWord()] ?: 0))
            2 -> {
                val address = readWord()
                val value = readWord()
                dataMemory[address] = value
                end(checksum(value))
            }
            3 -> {
                val address = readWord()
                var checksum = 0
                for (i in 0 until readWord()) {
                    checksum = checksum xor sendWord(dataMemory[address + i] ?: 0)
                }
                end(checksum)
            }
            4 -> {
                val address = readWord()
                var checksum = 0
                for (i in 0 until readWord()) {
                    val value = readWord()
                    dataMemory[address + i] = value
                    checksum = checksum xor checksum(value)
                }
                end(checksum)
            }
            else -> throw IOException("unknown command $command")
        }
        output.flush()
    }

    private fun runRoutine(address: Int) {
        routines.add(address)
        when (address) {
            0x207 -> dataMemory[0x3F94] = batteryTenths
            0x203 -> fillBlock(0xDE, 600, 1)
            0x200 -> {
                while (holdMeasurement) {
                    sleep(10)
                }
                fillBlock(0x29A, 30000, (dataMemory[0x3FCA] ?: 0) - 2)
                fillBlock(0x32E, 2000, (dataMemory[0x3FBC] ?: 0) - 2)
            }
        }
    }

    /**
     * A signal that falls as 1/(i+1), amplified by the range's gain (10 to the power of the range
     * code, parameter index 44, so the "0.1" range amplifies 100 times) and summed over the
     * accumulations, stored as low and high words.
     */
    private fun fillBlock(address: Int, amplitude: Int, accumulations: Int) {
        val points = dataMemory[0x3F93] ?: 0
        var gain = 1
        repeat(dataMemory[0x3FBD] ?: 0) { gain *= 10 }
        for (i in 0 until points) {
            val sum = amplitude * gain / (i + 1) * accumulations.coerceAtLeast(1)
            dataMemory[address + 2 * i] = sum and 0xFFFF
            dataMemory[address + 2 * i + 1] = sum ushr 16
        }
    }

    private fun readWord() = input.readUnsignedByte() + 256 * input.readUnsignedByte()

    private fun sendWord(value: Int): Int {
        output.write(value and 0xFF)
        output.write(value shr 8 and 0xFF)
        return checksum(value)
    }

    private fun checksum(value: Int) = (value and 0xFF) xor (value shr 8 and 0xFF)

    private fun end(checksum: Int) {
        output.write(14)
        output.write(if (badChecksum) checksum xor 0xFF else checksum)
    }
}
