/*
 * Tests connecting through the main screen to the instrument from AppTestBase. They check the
 * state label, the ElgeoConnector globals and what the instrument records in programMemory and
 * routines. Failure cases cover a refused socket, a dropped link and a checksum mismatch while
 * loading. A final test drives ElgeoConnector directly with a program built in the test, to check
 * the packet addresses.
 */
package com.ellenia.meastem

import android.bluetooth.BluetoothAdapter
import android.os.Handler
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import java.io.IOException
import java.util.UUID

/** Start, connect, connection state and battery; the connector's protocol rules. */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest : AppTestBase() {

    @Test
    fun connectsToTheChosenDeviceAndShowsTheBattery() {
        // A second bonded device with no name but the instrument's class. linkedSetOf keeps it
        // first, so row 0 shows the fallback name.
        val nameless = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB")
        shadowOf(nameless).setBluetoothClass(device.bluetoothClass)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(linkedSetOf(nameless, device))
        // 118 tenths should appear as "Battery: 11.8 V".
        instrument.batteryTenths = 118

        val main = launchMain().get()
        val list = main.findViewById<ListView>(R.id.device_list)
        assertEquals("(no name)\n66:77:88:99:AA:BB", list.getItemAtPosition(0))
        tapDevice(main, "TEM instrument", "Connected to TEM instrument")

        assertEquals(ElgeoConnector.STATE_CONNECTED, ElgeoConnector.connGlobal!!.getState())
        // The placeholder program is loaded at 0x200 and started at 0x201.
        assertEquals(4, instrument.programMemory.size)
        assertEquals(0x201, instrument.routines[0])
        // The battery answer comes back from the connector's thread through runOnUiThread, so the
        // test loops until the text changes.
        assertTrue(idleUntil { main.findViewById<TextView>(R.id.battery_text).text == "Battery: 11.8 V" })
        assertEquals(11.8F, ReflectionHelpers.getField<Float>(main.findViewById(R.id.battery), "value"))
    }

    @Test
    fun aFailedConnectShowsFailedAndDropsTheConnector() {
        // The shadow socket refuses a connect once it is closed.
        val socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        shadowOf(socket).setConnectException(IOException("refused"))
        socket.close()
        val main = launchMain().get()
        // tapDevice waits for the label prefix. The handler's error branch has already cleared
        // connGlobal by then.
        tapDevice(main, "TEM instrument", "Connection failed")
        assertNull(ElgeoConnector.connGlobal)
    }

    @Test
    fun aDroppedLinkShowsLostOnTheNextExchange() {
        val main = connectedMain()
        // Closing the instrument drops the link, but the app only notices on its next exchange.
        instrument.close()
        // Coming back to the main screen reads the battery, which finds the link gone.
        main.pause().resume()
        assertTrue(state(main.get()), idleUntil { state(main.get()) == "Connection lost" })
        assertNull(ElgeoConnector.connGlobal)
    }

    @Test
    fun connectingAgainEndsTheEarlierConnectionsThread() {
        val main = connectedMain().get()
        // Read before the second tap replaces connGlobal with a new connector.
        val earlier = ReflectionHelpers.getField<Thread>(ElgeoConnector.connGlobal, "mConnectedThread")
        // The prefix "Connect" lets the wait end at the first new state label.
        tapDevice(main, "TEM instrument", "Connect")
        earlier.join(10000)
        assertFalse(earlier.isAlive)
    }

    @Test
    fun aChecksumMismatchWhileLoadingEndsTheConnection() {
        // With the checksum rejected, the connector reports a lost link and the start routine
        // 0x201 is never run.
        instrument.badChecksum = true
        val main = launchMain().get()
        tapDevice(main, "TEM instrument", "Connection lost")
        assertNull(ElgeoConnector.connGlobal)
        assertFalse(instrument.routines.contains(0x201))
    }

    @Test
    fun theProgramGoesInPacketsOf600WordsFromAddress512() {
        // 601 words of 8 characters each: six hex digits, then two that are skipped.
        val program = (0 until 601).joinToString("") { "%06X\r\n".format(0xABC000 + it) }
        val connector = ElgeoConnector(DeviceData(device, ""), program.toByteArray())
        var connected = false
        // This handler only records the connected state. No battery request is sent, so routines
        // holds just the start call.
        connector.connect(Handler(Looper.getMainLooper()) { msg ->
            connected = msg.what == ElgeoConnector.MSG_CONNECTED
            true
        })
        assertTrue(idleUntil { connected })
        assertEquals(601, instrument.programMemory.size)
        assertEquals(0xABC000, instrument.programMemory[512])
        assertEquals(0xABC000 + 599, instrument.programMemory[1111])
        assertEquals(0xABC000 + 600, instrument.programMemory[1112])
        assertEquals(listOf(0x201), instrument.routines)
        // Stopping ends the connector's thread, so it does not run on into the next test.
        connector.stop()
    }
}
