/*
 * Tests the measurement screen. The station buttons go through MainActivity.moveSetting, and the
 * component and current are kept across screens. A full run against the connected instrument is
 * checked through the parameters it writes into dataMemory and the routines it calls. The saved
 * .bem file is checked for its name, its normalized curves and the date it stores. Normalization
 * uses the knormTEM factors from AppTestBase, or a PRM file chosen in the settings. Other cases
 * cover a run without a connection, terminating a run and a current that is not a number.
 */
package com.ellenia.meastem

import android.content.Intent
import android.preference.PreferenceFragment
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar

/** The measurement screen, a run against the stand-in, and normalization. */
@RunWith(RobolectricTestRunner::class)
class MeasurementTest : AppTestBase() {

    /**
     * A new controller each call. setup runs create, start and resume.
     */
    private fun open() = Robolectric.buildActivity(MeasurementActivity::class.java).setup()

    @Test
    fun arrayButtonsMoveTheStationByTheStep() {
        // 10 + 2.5 gives 12.5 after one forward tap, and two back taps give 7.5.
        prefs.edit().putFloat("measurement_step", 2.5F).putFloat("stn", 10F).commit()
        val activity = open().get()
        activity.findViewById<Button>(R.id.button_forward).performClick()
        assertEquals("12.5", activity.findViewById<TextView>(R.id.text_stn).text)
        activity.findViewById<Button>(R.id.button_backward).performClick()
        activity.findViewById<Button>(R.id.button_backward).performClick()
        assertEquals("7.5", activity.findViewById<TextView>(R.id.text_stn).text)
        assertEquals(7.5F, prefs.getFloat("stn", 0F))

        activity.findViewById<Button>(R.id.change_parameters).performClick()
        assertEquals(ArraySettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun componentAndCurrentSurviveLeavingTheScreen() {
        val first = open()
        assertTrue(first.get().findViewById<RadioButton>(R.id.radio_z).isChecked)
        first.get().findViewById<RadioButton>(R.id.radio_x).performClick()
        first.get().findViewById<EditText>(R.id.edit_current).setText("3.5")
        // The full teardown makes the second screen read the choices back from storage, not from
        // the first instance.
        first.pause().stop().destroy()

        val second = open().get()
        assertTrue(second.findViewById<RadioButton>(R.id.radio_x).isChecked)
        assertFalse(second.findViewById<RadioButton>(R.id.radio_z).isChecked)
        // v_component 0 stands for the x radio button.
        assertEquals(0, second.v_component)
        assertEquals("3.5", second.findViewById<EditText>(R.id.edit_current).text.toString())
    }

    @Test
    fun aRunSavesTheNormalizedCurvesUnderTheNextFreeNameAndOpensThePlot() {
        connectedMain()
        // With no store_filename_base set, files are named meas_N. This empty file takes index 0,
        // so the run saves as meas_1.
        File(store, "meas_0.bem").writeText("")
        val activity = measure()

        val saved = File(store, "meas_1.bem")
        val plot = shadowOf(activity).nextStartedActivity
        assertEquals(PlotActivity::class.java.name, plot.component!!.className)
        assertEquals(saved.absolutePath, plot.getStringExtra("path_to_bem"))
        assertFalse(MeasurementActivity.measuringNow)
        // Battery on connect, then the test run and the measurement.
        assertEquals(listOf(0x201, 0x207, 0x203, 0x200), instrument.routines)
        assertEquals(42, instrument.dataMemory[0x3F93]) // NpointP for a 10 ms pause
        assertEquals(6, instrument.dataMemory[0x3F95]) // Ne: the last test point above 0.008

        // curves returns curve1 first, so the names follow that order.
        val (curve1, curve0) = curves(saved)
        assertEquals(42, curve0.size)
        assertEquals(0.2872467F, curve0[0], 1e-6F) // 30000 * 100 / 4 * 1.255 / (100 * 32768)
        // Every point gets the same factors, so the instrument's ratio between samples survives
        // normalization.
        assertEquals(0.2872467F / 2, curve0[1], 1e-6F)
        assertEquals(0.1914978F, curve1[0], 1e-6F) // 2000 * 100 / 4 * 1.255 / (10 * 32768)
        // The day of the month is a little-endian short six bytes before the end of the file.
        val day = ByteBuffer.wrap(saved.readBytes()).order(ByteOrder.LITTLE_ENDIAN).getShort(saved.length().toInt() - 6)
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), day.toInt())
    }

    @Test
    fun theRangeSetsTheGainCodeTheThresholdAndTheNormalization() {
        // Range index 1, GPS sync and 90 accumulations.
        prefs.edit().putString("mpp_range", "1").putString("sync_type", "gps").putInt("naccum", 90).commit()
        connectedMain()
        measure()
        val parameters = 0x3F91
        assertEquals(1, instrument.dataMemory[parameters + 44]) // 2 - range index
        assertEquals(1, instrument.dataMemory[parameters + 38]) // gps
        // 90 / 3 = 30, which the cap lowers to 20.
        assertEquals(20, instrument.dataMemory[0x3FBC]) // NacRough: Nac / 3, at most 20
        assertEquals(30, instrument.dataMemory[0x3FCA]) // Ndif: Nac / 3
        assertEquals(0, instrument.dataMemory[0x3F95]) // no test point above 0.08
        // A tenth of the gain and a tenth of the divisor: the same volts.
        val (curve1, curve0) = curves(File(store, "meas_0.bem"))
        assertEquals(0.2872467F, curve0[0], 1e-6F)
        assertEquals(0.1914978F, curve1[0], 1e-6F)
    }

    @Test
    fun calcNpointPTakesTheLastIndexWhenNoTimeIsLateEnough() {
        val activity = open().get()
        activity.NidleP = 44
        activity.Tpaus = 1000
        // Tend holds the time points for NpointPMax points. A pause of 1000 is later than all of
        // them.
        activity.Tend = ElgeoUtils.calcTimePoints(NpointPMax).second
        assertEquals(NpointPMax, activity.Calc_NpointP())
        activity.Tend = DoubleArray(0)
        // An empty Tend has no index to take, so the result is -1.
        assertEquals(-1, activity.Calc_NpointP())
    }

    @Test
    fun withoutAConnectionNothingStarts() {
        // Without connectedMain the start button is disabled, so the click starts no thread and
        // opens no dialog.
        val activity = measure()
        assertFalse(activity.findViewById<Button>(R.id.button_start).isEnabled)
        assertNull(MeasurementActivity.measurementThread)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun theStartImmediatelyExtraStartsARun() {
        connectedMain()
        // Holding the instrument keeps the run going while the activity is built. Releasing it
        // lets finishRun join the thread.
        instrument.holdMeasurement = true
        val intent = Intent(app, MeasurementActivity::class.java).putExtra("start_immediately", true)
        Robolectric.buildActivity(MeasurementActivity::class.java, intent).setup()
        instrument.holdMeasurement = false
        finishRun()
        assertTrue(File(store, "meas_0.bem").exists())
    }

    @Test
    fun terminateStopsTheRunAndDropsTheConnection() {
        connectedMain()
        instrument.holdMeasurement = true
        val activity = open().get()
        activity.findViewById<Button>(R.id.button_start).performClick()
        val thread = MeasurementActivity.measurementThread!!
        val dialog = ShadowDialog.getLatestDialog()
        val title = dialog.findViewById<TextView>(R.id.measdlg_title)
        // The title changes to this only once the run has actually started, so the termination
        // below hits a run in progress.
        assertTrue(idleUntil { title.text == "Measuring…" })

        dialog.findViewById<Button>(R.id.measdlg_terminate).performClick()
        thread.join(10000)
        assertFalse(thread.isAlive)
        assertFalse(dialog.isShowing)
        assertFalse(MeasurementActivity.measuringNow)
        assertNull(ElgeoConnector.connGlobal)
        // A terminated run also clears connGlobal and saves no file.
        assertTrue(store.list()!!.isEmpty())
    }

    @Test
    fun aCurrentThatIsNotANumberEndsInTheSaveError() {
        connectedMain()
        // The current "abc" cannot be parsed. The failure surfaces as the save error, and no plot
        // screen is started.
        val activity = measure { it.findViewById<EditText>(R.id.edit_current).setText("abc") }
        assertEquals("Error saving the file", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aPrmFileChosenInTheSettingsNormalizesTheNextRun() {
        val prm = File(store, "coil.prm")
        // Four little-endian floats, each twice a knormTEM value from AppTestBase (2.51 = 2 ×
        // 1.255, 2.3436 = 2 × 1.1718). Both curves should therefore double.
        prm.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putFloat(2.51F).putFloat(2.51F).putFloat(2.51F).putFloat(2.3436F).array())
        val settings = Robolectric.buildActivity(MeasurementSettingsActivity::class.java).setup().get()
        // The settings fragment sits under android.R.id.content. The click opens a dialog that
        // lists the files, and the tap chooses coil.prm.
        clickPreference(settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment,
            "prm_file_location")
        tapInDialog("coil.prm")

        // The main screen reads the chosen file when it comes back.
        connectedMain()
        measure()
        val (curve1, curve0) = curves(File(store, "meas_0.bem"))
        assertEquals(2 * 0.2872467F, curve0[0], 1e-5F)
        assertEquals(2 * 0.1914978F, curve1[0], 1e-5F)
    }

    @Test
    fun aPrmFileTooShortToReadGivesAMessage() {
        val prm = File(store, "short.prm")
        // Eight bytes hold fewer than four floats, so reading fails in MainActivity.onResume and a
        // message is shown.
        prm.writeBytes(ByteArray(8))
        prefs.edit().putString("prm_file_location", prm.absolutePath).commit()
        launchMain()
        assertEquals("Cannot read the normalization file", ShadowToast.getTextOfLatestToast())
    }
}
