/*
 * The app's start on this machine, where Robolectric is the Android host. It launches the real
 * MainActivity through the manifest's launcher intent, pairs the stand-in instrument, taps it in
 * the device list as a user would and prints what the main screen shows. It is not a test:
 * mvn test leaves it out, and the README's start command runs it alone.
 */
package com.ellenia.meastem

import android.Manifest
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs what was posted to the main thread until the condition holds, for at most ten seconds.
 */
fun idleUntil(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(5)
    }
    return false
}

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The user grants Bluetooth access and pairs the instrument in Android's settings.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val instrument = InstrumentStandIn(InstrumentStandIn.pair("TEM instrument"))
        instrument.start()

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val devices = main.findViewById<ListView>(R.id.device_list)
        shadowOf(devices).performItemClick(0)
        val battery = main.findViewById<TextView>(R.id.battery_text)
        idleUntil { battery.text.isNotEmpty() }

        println("== ${main.title} main screen ==")
        for (i in 0 until devices.count) println("device: " + devices.getItemAtPosition(i).toString().replace("\n", "  "))
        println("state: " + main.findViewById<TextView>(R.id.connection_state).text)
        println(battery.text)
        ElgeoConnector.connGlobal?.stop()
        instrument.close()
    }
}
