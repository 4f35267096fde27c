package com.ellenia.meastem

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.SharedPreferences
import android.os.Looper
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The app as a user meets it: Bluetooth access granted, the stand-in instrument paired and
 * running, and the files stored in a folder of the test's own.
 */
abstract class AppTestBase {
    lateinit var app: Application
    lateinit var prefs: SharedPreferences
    lateinit var device: BluetoothDevice
    lateinit var instrument: InstrumentStandIn
    lateinit var store: File

    @Before
    fun setUpApp() {
        ElgeoConnector.connGlobal = null
        ElgeoConnector.connHandlerGlobal = null
        MeasurementActivity.measuringNow = false
        MeasurementActivity.measurementThread = null
        ElgeoUtils.knormTEM = doubleArrayOf(1.255, 1.255, 1.255, 1.1718)
        app = RuntimeEnvironment.getApplication()
        prefs = PreferenceManager.getDefaultSharedPreferences(app)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        device = InstrumentStandIn.pair("TEM instrument")
        instrument = InstrumentStandIn(device)
        instrument.start()
        store = File(app.filesDir, "store")
        store.mkdirs()
        prefs.edit().putString("store_path", store.absolutePath).commit()
    }

    @After
    fun tearDownApp() {
        instrument.holdMeasurement = false
        MeasurementActivity.measurementThread?.interrupt()
        ElgeoConnector.connGlobal?.stop()
        instrument.close()
    }

    fun launchMain(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    fun state(main: MainActivity): String = main.findViewById<TextView>(R.id.connection_state).text.toString()

    /** Taps the device in the main screen's list and waits for the state that follows. */
    fun tapDevice(main: MainActivity, name: String, until: String) {
        val list = main.findViewById<ListView>(R.id.device_list)
        val position = (0 until list.count).first { list.getItemAtPosition(it).toString().startsWith(name) }
        shadowOf(list).performItemClick(position)
        assertTrue(state(main), idleUntil { state(main).startsWith(until) })
    }

    fun connectedMain(): ActivityController<MainActivity> {
        val main = launchMain()
        tapDevice(main.get(), "TEM instrument", "Connected")
        assertTrue(idleUntil { main.get().findViewById<TextView>(R.id.battery_text).text.isNotEmpty() })
        return main
    }

    /** Opens the measurement screen, lets [prepare] act on it, taps Start and waits for the run. */
    fun measure(prepare: (MeasurementActivity) -> Unit = {}): MeasurementActivity {
        val activity = Robolectric.buildActivity(MeasurementActivity::class.java).setup().get()
        prepare(activity)
        activity.findViewById<Button>(R.id.button_start).performClick()
        finishRun()
        return activity
    }

    fun finishRun() {
        MeasurementActivity.measurementThread?.join(10000)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The two curves of a .bem file, curve1 first, as the file stores them. */
    fun curves(file: File): Pair<FloatArray, FloatArray> {
        val data = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val points = data.getShort(22).toInt()
        return Pair(FloatArray(points) { data.getFloat(64 + 4 * it) },
            FloatArray(points) { data.getFloat(64 + 4 * (points + it)) })
    }

    /** Taps a preference of a settings screen as a user would. */
    fun clickPreference(fragment: PreferenceFragment, key: String) {
        val screen = fragment.preferenceScreen
        screen.onItemClick(null, null, (0 until screen.rootAdapter.count)
            .first { (screen.rootAdapter.getItem(it) as Preference).key == key }, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the entry with this label in a list of the latest dialog. */
    fun tapInDialog(label: String) {
        val list = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ListView>()
            .first { l -> (0 until l.count).any { l.getItemAtPosition(it) == label } }
        shadowOf(list).performItemClick((0 until list.count).first { list.getItemAtPosition(it) == label })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun views(view: View): List<View> = listOf(view) +
        if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOf()
}
