/*
 * Start screen: it lists the paired Bluetooth devices, connects to the tapped one and opens the
 * measurement, settings and plot screens. A tap stops any earlier ElgeoConnector, creates a new
 * one with the raw program bytes, stores it in the static connGlobal and calls connect with the
 * handler. The handler runs on the main thread and turns the connector's messages into the state
 * label. After a connect, and on each resume while connected, readBattery sends a request to
 * connHandlerGlobal. onResume also refills the device list and reloads the PRM normalization file
 * named in the preferences.
 */
package com.ellenia.meastem

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.preference.PreferenceManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Moves the station ("stn") by the measurement step, forward or back, and stores it.
         */
        fun moveSetting(pref: SharedPreferences, back: Boolean = false) {
            // An unset step reads as 0, so the station stays where it is. For example, with step
            // 2.5 and stn 10, one forward call stores 12.5 and two back calls then store 7.5.
            val step = pref.getFloat("measurement_step", 0.0F)
            val editor = pref.edit()
            editor.putFloat("stn", pref.getFloat("stn", 0.0F) + if (back) -step else step)
            // apply writes in the background. commit is the fallback for an editor implementation
            // that has no apply and throws AbstractMethodError.
            try {
                editor.apply()
            } catch (e: AbstractMethodError) {
                editor.commit()
            }
        }
    }

    /**
     * The list rows are built from this list in the same order, so a row's click position indexes
     * it directly.
     */
    private var devices = listOf<DeviceData>()

    // Receives the connector's state messages on the main thread.
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val stateLabel = findViewById<TextView>(R.id.connection_state)
            when (msg.what) {
                ElgeoConnector.MSG_CONNECTED -> {
                    // A connected state is the first point at which a battery request can be
                    // answered.
                    stateLabel.text = getString(R.string.state_connected, ElgeoConnector.connectedDeviceName)
                    readBattery()
                }
                // Both a failed connect and a lost link stop the connector and clear connGlobal.
                // Later code then sees no connection until the user taps a device again.
                ElgeoConnector.MSG_CONNECTION_ERROR, ElgeoConnector.MSG_DISCONNECTED -> {
                    stateLabel.text = getString(if (msg.what == ElgeoConnector.MSG_DISCONNECTED)
                        R.string.state_connection_lost else R.string.state_connection_failed)
                    ElgeoConnector.connGlobal?.stop()
                    ElgeoConnector.connGlobal = null
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // On Android 12 and later BLUETOOTH_CONNECT is a runtime permission. The answer arrives
        // while the activity is paused, and onResume acts on it.
        if (!bluetoothPermitted()) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 0)
        }

        findViewById<ListView>(R.id.device_list).setOnItemClickListener { _, _, position, _ ->
            connect(devices[position])
        }
        findViewById<Button>(R.id.button_measurement).setOnClickListener {
            startActivity(Intent(this, MeasurementActivity::class.java))
        }
        findViewById<Button>(R.id.button_measurement_settings).setOnClickListener {
            startActivity(Intent(this, MeasurementSettingsActivity::class.java))
        }
        findViewById<Button>(R.id.button_plot_settings).setOnClickListener {
            startActivity(Intent(this, PlotSettingsActivity::class.java))
        }
        findViewById<Button>(R.id.button_plot).setOnClickListener {
            // lastFileName gives a pair of file name and full path, or null when no saved file is
            // found. The plot screen receives the path.
            val last = BemFilenameUtil.lastFileName(application)
            if (last == null) {
                Toast.makeText(this, R.string.no_file_to_plot, Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent(this, PlotActivity::class.java)
                intent.putExtra("path_to_bem", last.second)
                startActivity(intent)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resumed after the permission request too, so the list is filled here.
        if (bluetoothPermitted()) {
            listDevices()
        }

        // An empty default means no PRM file is configured, and the read is skipped. A file that
        // cannot be read only shows a message.
        val prmPath = PreferenceManager.getDefaultSharedPreferences(application).getString("prm_file_location", "")
        if (!prmPath.isNullOrEmpty()) {
            try {
                ElgeoUtils.readNormPRM(prmPath)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, R.string.error_reading_prm, Toast.LENGTH_SHORT).show()
            }
        }

        // If the link dropped while the screen was away, this exchange is what fails and reports
        // the lost connection.
        if (ElgeoConnector.connGlobal?.getState() == ElgeoConnector.STATE_CONNECTED) {
            readBattery()
        }
    }

    private fun bluetoothPermitted(): Boolean {
        // Below Android 12 (S) there is no runtime check, so the method returns true before it
        // asks.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    private fun listDevices() {
        // Without a Bluetooth adapter the method returns early and the list keeps its earlier
        // contents.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        // Devices without a name get the fallback text. Each row reads "name\naddress".
        devices = adapter.bondedDevices.map { DeviceData(it, getString(R.string.no_device_name)) }
        findViewById<ListView>(R.id.device_list).adapter = ArrayAdapter(this,
            android.R.layout.simple_list_item_1, devices.map { it.name + "\n" + it.address })
    }

    private fun connect(device: DeviceData) {
        // Stopping the earlier connector ends its thread before the new one takes over connGlobal.
        ElgeoConnector.connGlobal?.stop()
        val program = resources.openRawResource(R.raw.tem_program).use { it.readBytes() }
        val connection = ElgeoConnector(device, program)
        // Set before connect, so the handler's error branch can stop and clear this same
        // connector.
        ElgeoConnector.connGlobal = connection
        findViewById<TextView>(R.id.connection_state).text = getString(R.string.state_connecting, device.name)
        connection.connect(handler)
    }

    /**
     * The connector answers on its own thread, so the volts are shown through the UI thread.
     */
    private fun readBattery() {
        // The message carries the callback as its object. If there is no connector handler, ?.
        // skips the send and the battery display is left as it is.
        ElgeoConnector.connHandlerGlobal?.obtainMessage(ElgeoConnector.MEASURE_UACCUM, fun(volts: Double) {
            runOnUiThread {
                findViewById<BatteryIndicatorView>(R.id.battery).setValue(volts.toFloat())
                findViewById<TextView>(R.id.battery_text).text = getString(R.string.battery_fmt, volts)
            }
        })?.sendToTarget()
    }
}
