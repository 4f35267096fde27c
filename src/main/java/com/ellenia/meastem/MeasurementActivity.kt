/*
 * Runs one TEM measurement from a screen where the user picks a field component and an array
 * position. A start press, or the start_immediately extra, launches MeasurementThread, but only
 * when the global connection is connected and no measurement is running. The thread reads timing
 * preferences and calls sendParameters, which fills prm_array and posts it to the connection
 * handler. It then posts two handler requests in turn, a test pass whose callback picks Ne and a
 * full measure whose callback scales both curves, and each callback sets the volatile breakloop
 * flag the thread spins on. The curves are written to a little-endian binary file that
 * PlotActivity then opens, while the companion's measuringNow flag and thread reference are reset
 * by the dialog's terminate and cancel paths.
 */
package com.ellenia.meastem

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.pow

/**
 * Number of time points requested from ElgeoUtils.calcTimePoints in sendParameters; Calc_NpointP
 * then picks an index into that result as NpointP.
 */
const val NpointPMax = 74

class MeasurementActivity : AppCompatActivity() {

    companion object {
        // used to prevent starting measurement from different activities at the same time
        @Volatile
        var measuringNow : Boolean = false
        /**
         * Kept so the terminate button and the dialog cancel can interrupt the running thread;
         * both paths set it back to null.
         */
        var measurementThread : MeasurementThread? = null

        /**
         * Set to the newest activity in onCreate and not cleared in this class.
         */
        var instance : MeasurementActivity? = null
    }

    /**
     * Ndif capped at 20; the MEASURE callback divides curve 1 by this minus 2. With naccum 90,
     * Ndif is 30 and NacRough is 20, so curve 0 is divided by 28 and curve 1 by 18.
     */
    var NacRough = 0
    var Ndif = 0

    /**
     * Read from the "naccum" preference, default 10, which gives Ndif = NacRough = 3 and divisors
     * of 1.
     */
    var Nac = 0
    /**
     * Only this class can assign it and none of the code here does, so it stays 0 and NidleP
     * equals Nsettl, 44.
     */
    var Nshift = 0
        private set
    /**
     * Index of the last test-pass point above the range threshold, or 0 when none of points 1 to
     * npoint-1 exceed it; sent by WRITE_WORD and stored in the file header.
     */
    var Ne = 0
    var NidleP = 0
    /**
     * Number of time points measured; it bounds the normalisation loops and both curve loops in
     * saveFile.
     */
    var NpointP = 0
    /**
     * Timp and Tpaus both come from the "timp" preference and are raised to at least 10 in the
     * thread.
     */
    var Timp = 0
    var Tpaus = 0

    /**
     * 0, 1 or 2 for x, y or z, kept in step with the radio buttons.
     */
    var v_component = 0
    /**
     * Not assigned in this class, so 0 is sent and saved.
     */
    var v_filtr = 0
    /**
     * 0 to 2 from "mpp_range"; selects the Ne threshold, the prm_array[44] value and the
     * normalisation factors.
     */
    var v_range = 0
    var v_sync = 0

    // For TEM60
    var prm_array = IntArray(prm_array_length)

    // for TEM60
    val Nsettl = 44  // not by convention
    var Tend = DoubleArray(0) // time points (ms) at which log V is measured
    val Nse = 52428  // standard empirical value
    val Ns = 50    // the number of sampled gates integrated


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        setContentView(R.layout.activity_measurement)

        // Starting on entry goes through the same connection and measuringNow checks as the start
        // button.
        val startImmediately = this.intent.getBooleanExtra("start_immediately", false)

        val changeParametersBtn = findViewById<Button>(R.id.change_parameters)
        changeParametersBtn.setOnClickListener {
            val intent = Intent(this, ArraySettingsActivity::class.java)
            startActivity(intent)
        }
        // setup array-related callbacks
        val pref = PreferenceManager.getDefaultSharedPreferences(application)
        val arrayForwardBtn = findViewById<Button>(R.id.button_forward)
        arrayForwardBtn.setOnClickListener {
            // After the setting moves, updatePRPK refreshes the line and station labels and also
            // resets the current box from the saved preference.
            MainActivity.moveSetting(pref)
            updatePRPK()
        }
        val arrayBackwardBtn = findViewById<Button>(R.id.button_backward)
        arrayBackwardBtn.setOnClickListener {
            MainActivity.moveSetting(pref, back=true)
            updatePRPK()
        }

        // setup component-choosing callbacks
        val component_x = findViewById<RadioButton>(R.id.radio_x)
        // Each radio listener unchecks the other two by hand so exactly one stays checked, and
        // v_component matches it.
        component_x.setOnClickListener {
            v_component = 0
            findViewById<RadioButton>(R.id.radio_x).isChecked = true
            findViewById<RadioButton>(R.id.radio_y).isChecked = false
            findViewById<RadioButton>(R.id.radio_z).isChecked = false
        }
        val component_y = findViewById<RadioButton>(R.id.radio_y)
        component_y.setOnClickListener {
            v_component = 1
            findViewById<RadioButton>(R.id.radio_x).isChecked = false
            findViewById<RadioButton>(R.id.radio_y).isChecked = true
            findViewById<RadioButton>(R.id.radio_z).isChecked = false
        }
        val component_z = findViewById<RadioButton>(R.id.radio_z)
        component_z.setOnClickListener {
            v_component = 2
            findViewById<RadioButton>(R.id.radio_x).isChecked = false
            findViewById<RadioButton>(R.id.radio_y).isChecked = false
            findViewById<RadioButton>(R.id.radio_z).isChecked = true
        }

        // setup measurement start callback
        val startButton = findViewById<Button>(R.id.button_start)
        startButton.setOnClickListener{
            val connection = ElgeoConnector.connGlobal
            if (connection != null) {
                // Measurement starts only with a non-null, connected global connection and no
                // measurement in progress.
                if ((connection.getState() == ElgeoConnector.STATE_CONNECTED) && (! measuringNow)) {
                    startMeasurement()
                }
            }
        }
        if (startImmediately) {
            val connection = ElgeoConnector.connGlobal
            if (connection != null) {
                if ((connection.getState() == ElgeoConnector.STATE_CONNECTED) && (! measuringNow)) {
                    startMeasurement()
                }
            }
        }
    }

    private fun startMeasurement() {
        // The flag is set before the thread exists, and the button is disabled until the thread
        // re-enables it, so a second press cannot start another run.
        measuringNow = true
        val startButton = findViewById<Button>(R.id.button_start)
        startButton.isEnabled = false
        val builder = AlertDialog.Builder(this)
        val diaLayout = LayoutInflater.from(this).inflate(R.layout.measurement_dialog, null)

        val dia = builder.setView(diaLayout).show()
        // Outside touches do not close the dialog, but back still cancels it and reaches the
        // cancel listener below.
        dia.setCanceledOnTouchOutside(false)

        measurementThread = MeasurementThread(dia, diaLayout)

        val breakBtn = diaLayout.findViewById<Button>(R.id.measdlg_terminate)
        // Terminate also stops and drops the global connection, so the start guard stays closed
        // until a connection is set up again.
        breakBtn.setOnClickListener {
            dia.dismiss()
            measurementThread?.interrupt()
            measurementThread = null
            measuringNow = false
            ElgeoConnector.connGlobal?.stop()
            ElgeoConnector.connGlobal = null
        }

        // A cancel (back key) does the same cleanup as terminate, because the dialog's dismiss in
        // the terminate path does not trigger this listener.
        dia.setOnCancelListener {
            measurementThread?.interrupt()
            measurementThread = null
            measuringNow = false
            ElgeoConnector.connGlobal?.stop()
            ElgeoConnector.connGlobal = null
        }

        measurementThread?.start()
    }

    /**
     * Inner class, so it reads and writes the activity's fields directly; the callbacks it passes
     * in handler messages store their results in those fields and then set breakloop.
     */
    inner class MeasurementThread(val dialog: Dialog, val dialogView: View) : Thread() {
        @Volatile
        var breakloop = false
        override fun run() {
            val pref = PreferenceManager.getDefaultSharedPreferences(application)
            Timp = pref.getInt("timp", 10)
            // Tpaus is copied before Timp is clamped, but both get the same clamp, so a saved timp
            // of 5 yields Timp = Tpaus = 10.
            Tpaus = Timp
            val connection = ElgeoConnector.connHandlerGlobal!!
            if (Timp < 10) {
                Timp = 10
            }
            if (Tpaus < 10) {
                Tpaus = 10
            }

            // Send instrument parameters
            runOnUiThread {
                val titleLabel = dialogView.findViewById<TextView>(R.id.measdlg_title)
                titleLabel.text = resources.getString(R.string.measdlg_title_loading_parameters)
                dialogView.invalidate()
            }
            // Runs on this worker thread and must come first, because it sets NpointP and v_range,
            // which the callbacks below use.
            sendParameters()

            // start measurement
            runOnUiThread {
                val titleLabel = dialogView.findViewById<TextView>(R.id.measdlg_title)
                titleLabel.text = resources.getString(R.string.measdlg_title_measuring)
                dialogView.invalidate()
            }

            breakloop = false
            var npoint = NpointP
            // The test request carries npoint as its first argument, and its callback receives one
            // curve.
            connection.obtainMessage(ElgeoConnector.TEST_MEAS, npoint, 0,
                                    fun(dat1: DoubleArray) {
                                        NormDataTEM_Curve1(dat1)
                                        var threshold = 0.0008
                                        // The loop runs v_range+1 times, so the threshold is 0.008
                                        // for range 0, 0.08 for range 1 and 0.8 for range 2.
                                        for (i in 0..v_range) {
                                            threshold *= 10.0
                                        }
                                        Ne = 0
                                        // Scans from the end, so the highest index above the
                                        // threshold wins; index 0 is never tested.
                                        for (i in npoint-1 downTo 1) {
                                            if (abs(dat1[i]) > threshold) {
                                                Ne = i
                                                break
                                            }
                                        }
                                        // Set last so Ne is already stored when the waiting loop
                                        // sees the flag.
                                        breakloop = true
                                    }).sendToTarget()

            // This spins until the handler callback sets breakloop, or until terminate interrupts
            // the run; the field is volatile so that write is seen here.
            while (!breakloop) { if (isInterrupted) return }
            Log.d("MEAS_TEM", "got Ne = ${Ne}")
            connection.obtainMessage(ElgeoConnector.WRITE_WORD, adr_Ne, Ne).sendToTarget()

            runOnUiThread {
                val titleLabel = dialogView.findViewById<TextView>(R.id.measdlg_title)
                titleLabel.text = resources.getString(R.string.measdlg_title_translating)
                dialogView.invalidate()
            }

            // Reset before the second request, otherwise the true left by the test pass would end
            // the next wait at once.
            breakloop = false
            var curve0ToSave : DoubleArray? = null
            var curve1ToSave : DoubleArray? = null
            connection.obtainMessage(ElgeoConnector.MEASURE, npoint, 0,
                fun(dat0: DoubleArray, dat1: DoubleArray) {
                    for (i in 0 until npoint) {
                        // Averages the accumulated sums using the accumulation counts minus 2,
                        // before the normalisation scaling.
                        dat0[i] /= (Ndif - 2).toDouble()
                        dat1[i] /= (NacRough - 2).toDouble()
                    }
                    NormDataTEM_Curve0(dat0)
                    NormDataTEM_Curve1(dat1)
                    // The curves are kept in locals captured by the callback and read only after
                    // the wait below ends.
                    curve0ToSave = dat0
                    curve1ToSave = dat1
                    breakloop = true
                }).sendToTarget()

            while (!breakloop) { if (isInterrupted) return }

            // Cleared before the UI re-enables the start button, so onResume and the start guard
            // agree.
            measuringNow = false

            runOnUiThread {
                dialog.dismiss()
                val startButton = findViewById<Button>(R.id.button_start)
                startButton.isEnabled = true
            }

            // Runs on this worker thread after the dialog dismissal is queued.
            saveFileAndShowPlot(curve0ToSave, curve1ToSave)
            Log.d("MEAS_TEM", "Exiting measurement thread")
        }
    }

    /**
     * Returns the first index whose Tend value is at least t_res*1000, or the last index when none
     * is. Tend must be filled first, as sendParameters does just before calling this.
     */
    fun Calc_NpointP() : Int {
        val t_res = (Tpaus-NidleP*StepADC) - 0.1
        for (i in 0 until Tend.size) {
            val t = Tend[i]
            if (t >= t_res * 1e3) {
                return i
            }
        }
        return Tend.size - 1
    }

    private fun sendParameters() {
        val pref = PreferenceManager.getDefaultSharedPreferences(application)
        Tend = ElgeoUtils.calcTimePoints(NpointPMax).second

        // Any sync value other than "gps", including a missing one, gives 0; likewise unknown
        // range strings give 0.
        v_sync = when (pref.getString("sync_type", "")) {
            "gps" -> 1
            else -> 0
        }

        v_range = when (pref.getString("mpp_range", "")) {
            "0.1" -> 0
            "1" -> 1
            "10" -> 2
            else -> 0
        }

        // initialize Nactual
        NidleP = Nsettl + Nshift
        // Needs Tend and NidleP from the lines above, so this order must be kept.
        NpointP = Calc_NpointP()

        Nac = pref.getInt("naccum", 10)
        // Integer division: naccum 10 gives 3, and naccum 100 gives 33 with NacRough capped at 20.
        Ndif = Nac / 3
        NacRough = if (Ndif > 20) 20 else Ndif

        // Cleared so slots not set below are sent as 0 rather than values from an earlier run.
        for (i in 0 until prm_array_length) {
            prm_array[i] = 0
        }

        prm_array[43] = NacRough  // N accum for rough
        // Range 0 gives 2 and range 2 gives 0.
        prm_array[44] = 2 - v_range
        prm_array[0] = Nac
        prm_array[6] = Nsettl
        prm_array[7] = NidleP
        prm_array[5] = Ns
        // Holds the Ne from the previous run (0 on a new activity); the new Ne is sent later by
        // WRITE_WORD.
        prm_array[4] = Ne
        prm_array[9] = Nse  // just empirical standard
        prm_array[2] = NpointP
        prm_array[16] = Timp
        prm_array[17] = Tpaus
        prm_array[28] = 25599  // meaningless
        prm_array[29] = 0
        prm_array[38] = v_sync
        prm_array[46] = v_filtr
        prm_array[47] = 1
        prm_array[48] = 0
        prm_array[57] = Ndif  // N accum

        // When no handler exists, the parameters are not sent and no error is reported.
        if (ElgeoConnector.connHandlerGlobal != null) {
            ElgeoConnector.connHandlerGlobal!!.obtainMessage(ElgeoConnector.WRITE_PARAMETERS, prm_array).sendToTarget()
        }
    }

    // normalize raw data coming from the driver
    fun NormDataTEM_Curve0(dat0 : DoubleArray) {
        // Scale is knormTEM[v_range] / ((100 / 10^v_range) * 32768); range 1 gives a divisor of 10
        // * 32768 = 327680. Only the first NpointP entries are scaled.
        val k_norm_0 = ElgeoUtils.knormTEM[v_range] / ((100.0 / 10.0.pow(v_range.toDouble())) * 32768.0)
        val sz = NpointP
        for (i in 0 until sz) {
            dat0[i] *= k_norm_0
        }
    }

    fun NormDataTEM_Curve1(dat1 : DoubleArray) {
        // Uses the next table entry and a tenfold smaller divisor than curve 0; range 1 gives
        // knormTEM[2] / 32768.
        val k_norm_1 = ElgeoUtils.knormTEM[v_range+1] / ((10.0 / 10.0.pow(v_range.toDouble())) * 32768.0)
        val sz = NpointP
        for (i in 0 until sz) {
            dat1[i] *= k_norm_1
        }
    }

    /**
     * The !! checks sit inside the try, so a missing curve, bad current text or write error ends
     * in a toast posted to the UI and no plot. On success the last-file fields are updated and
     * PlotActivity opens the new path.
     */
    fun saveFileAndShowPlot(curve0ToSave : DoubleArray?, curve1ToSave : DoubleArray?) {
        Log.d("MEAS_TEM", "Saving data")
        val (baseName, fullName) = BemFilenameUtil.calculateFileName(application)
        val ok = try {
            saveFile(fullName, curve0ToSave!!, curve1ToSave!!)
            true
        }
        catch (e : Exception) {
            e.printStackTrace()
            runOnUiThread {
                Toast.makeText(applicationContext, resources.getString(R.string.error_saving_file),
                                Toast.LENGTH_SHORT).show()
            }
            false
        }
        if (ok) {
            ElgeoUtils.canIncrement = true
            ElgeoUtils.lastFileName = baseName
            ElgeoUtils.lastFilePath = fullName
            val intent = Intent(this, PlotActivity::class.java)
            intent.putExtra("path_to_bem", fullName)
            startActivity(intent)
        }
    }

    /**
     * Keeps the low 16 bits in little-endian order, so values above 32767, such as Nse, read back
     * negative if read as signed.
     */
    private fun writeShort(output : OutputStream, x: Int) {
        val bytes = ByteBuffer.allocate(2)
        bytes.order(ByteOrder.LITTLE_ENDIAN)
        bytes.putShort(0, x.toShort())
        output.write(bytes.array())
    }

    private fun writeFloat(output: OutputStream, x: Float) {
        val bytes = ByteBuffer.allocate(4)
        bytes.order(ByteOrder.LITTLE_ENDIAN)
        bytes.putFloat(0, x)
        output.write(bytes.array())
    }

    /**
     * The layout is 14 shorts (28 bytes), then nine floats (36 bytes) for current, six PRPK values
     * and two blanks, then NpointP floats of curve 1, NpointP floats of curve 0, and five date
     * shorts. NpointP 40 gives 64 + 320 + 10 = 394 bytes.
     */
    private fun saveFile(fullName : String, curve0ToSave : DoubleArray, curve1ToSave : DoubleArray) {
        val pref = PreferenceManager.getDefaultSharedPreferences(application)

        Log.d("MEAS_TEM", "Saving to $fullName")
        val file = File(fullName)

        // Built in memory and written at the end, so an error leaves no stream open.
        val output = ByteArrayOutputStream()

        writeShort(output, 0)

        writeShort(output, v_range)
        writeShort(output, v_component)
        writeShort(output, v_filtr)
        writeShort(output, Nac)
        writeShort(output, Nse) // nominal TRN signal
        writeShort(output, Ns)
        writeShort(output, Nshift)
        writeShort(output, Ne)
        writeShort(output, Timp)
        writeShort(output, Tpaus)
        writeShort(output, NpointP)

        // 2 reserved values:
        writeShort(output, 0)
        writeShort(output, 0)

        val editCurrentWidget = findViewById<EditText>(R.id.edit_current)
        // Non-numeric text throws here, so no file is written.
        val current = editCurrentWidget.text.toString().toFloat()
        writeFloat(output, current)

        // PRPK:
        writeFloat(output, pref.getFloat("line", 0.0F))
        writeFloat(output, pref.getFloat("stn", 0.0F))
        writeFloat(output, pref.getFloat("source_coil_area", 10000.0F))
        writeFloat(output, pref.getFloat("receiver_coil_area", 10000.0F))
        writeFloat(output, pref.getFloat("source_coil_nloops", 1.0F))
        writeFloat(output, pref.getFloat("receiver_coil_nloops", 1.0F))
        // left blank 2 floats here
        for (i in 0 until 2) {
            writeFloat(output, 0.0F)
        }

        // Curve 1 is written before curve 0.
        for (i in 0 until NpointP) {
            writeFloat(output, curve1ToSave[i].toFloat())
        }

        for (i in 0 until NpointP) {
            writeFloat(output, curve0ToSave[i].toFloat())
        }


        // last time/date
        val dateTime = Calendar.getInstance()
        // Date years count from 1900 and its months from 0, hence the adjustments; the values are
        // in local time.
        writeShort(output, dateTime.time.year+1900)
        writeShort(output, dateTime.time.month+1)
        writeShort(output, dateTime.get(Calendar.DAY_OF_MONTH))
        writeShort(output, dateTime.time.hours)
        writeShort(output, dateTime.time.minutes)

        // Written in one call, replacing any existing file at that path.
        file.writeBytes(output.toByteArray())
    }

    /**
     * Shows line and station with one decimal and puts the saved current (default 2.0) back into
     * the edit box, which replaces unsaved typing.
     */
    private fun updatePRPK() {
        val pref = PreferenceManager.getDefaultSharedPreferences(application)

        val PRPK_Line = findViewById<TextView>(R.id.text_line)
        PRPK_Line.text = "%.1f".format(pref.getFloat("line", 0.0F))

        val PRPK_PinP = findViewById<TextView>(R.id.text_stn)
        PRPK_PinP.text = "%.1f".format(pref.getFloat("stn", 0.0F))

        val editCurrentWidget = findViewById<EditText>(R.id.edit_current)
        val currentPrefValue = pref.getFloat("current", 2.0F)
        editCurrentWidget.setText(currentPrefValue.toString())
    }

    override fun onResume() {
        super.onResume()
        updatePRPK()

        // The component comes from the saved preference, default "z"; any other value leaves the
        // radios and v_component unchanged.
        when (PreferenceManager.getDefaultSharedPreferences(application)
                                .getString("component", "z")) {
            "x" -> {
                v_component = 0
                findViewById<RadioButton>(R.id.radio_x).isChecked = true
                findViewById<RadioButton>(R.id.radio_y).isChecked = false
                findViewById<RadioButton>(R.id.radio_z).isChecked = false
            }
            "y" -> {
                v_component = 1
                findViewById<RadioButton>(R.id.radio_x).isChecked = false
                findViewById<RadioButton>(R.id.radio_y).isChecked = true
                findViewById<RadioButton>(R.id.radio_z).isChecked = false
            }
            "z" -> {
                v_component = 2
                findViewById<RadioButton>(R.id.radio_x).isChecked = false
                findViewById<RadioButton>(R.id.radio_y).isChecked = false
                findViewById<RadioButton>(R.id.radio_z).isChecked = true
            }
        }
        // Also keeps the button disabled when returning while a measurement thread is still
        // running.
        findViewById<Button>(R.id.button_start).isEnabled =
                ElgeoConnector.connGlobal?.getState() == ElgeoConnector.STATE_CONNECTED
                && (! measuringNow)
    }

    override fun onPause() {
        super.onPause()

        val pref = PreferenceManager.getDefaultSharedPreferences(application)
        val editor = pref.edit()
        try {
            // If the current text is not a number, this throws and the component below is not
            // stored either; the catch logs it and the editor is still applied.
            editor.putFloat("current", findViewById<EditText>(R.id.edit_current).text.toString().toFloat())
            val radio = findViewById<RadioButton>(R.id.radio_x)
            if (radio.isChecked) {
                editor.putString("component", "x")
            }
            else {
                val radio = findViewById<RadioButton>(R.id.radio_y)
                if (radio.isChecked) {
                    editor.putString("component", "y")
                }
                else {
                    val radio = findViewById<RadioButton>(R.id.radio_z)
                    if (radio.isChecked) {
                        editor.putString("component", "z")
                    }
                }
            }
        }
        catch (e : Exception) {
            e.printStackTrace()
        }
        try {
            // Falls back to commit when apply is missing at runtime.
            editor.apply()
        } catch (e: AbstractMethodError) {
            editor.commit()
        }
    }
}
