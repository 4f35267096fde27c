/*
 * Tests the plot screen on files produced by real runs in the test folder. They cover the title
 * with its date, switching between U and ρτ, moving to the neighbouring files, the details page,
 * and deleting with confirmation. Most tests first run measureThree, which leaves meas_0 to
 * meas_2. Plot state is read from PlotView's private fields by reflection. The last test checks
 * that the main screen's plot button uses BemFilenameUtil.lastFileName.
 */
package com.ellenia.meastem

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewSwitcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Calendar

/** The plot screen on files that the app measured, and the main screen's way to it. */
@RunWith(RobolectricTestRunner::class)
class PlotTest : AppTestBase() {

    /** Three runs, meas_0 to meas_2, with currents of 1, 2 and 3 A. */
    private fun measureThree() {
        // One connection serves all three runs. The folder starts empty, so they save as meas_0,
        // meas_1 and meas_2.
        connectedMain()
        for (current in 1..3) {
            measure { it.findViewById<EditText>(R.id.edit_current).setText("$current.0") }
        }
    }

    private fun openPlot(name: String): PlotActivity {
        // The path goes in the same "path_to_bem" extra that MainActivity uses.
        val intent = Intent(app, PlotActivity::class.java).putExtra("path_to_bem", File(store, name).absolutePath)
        return Robolectric.buildActivity(PlotActivity::class.java, intent).setup().get()
    }

    private fun click(activity: PlotActivity, id: Int) = activity.findViewById<Button>(id).performClick()

    /**
     * Copied, so a later toggle that refills the same array cannot change the captured values.
     */
    private fun ys(plot: PlotView) = ReflectionHelpers.getField<DoubleArray>(plot, "ys").clone()

    @Test
    fun plotsTheFileAndTogglesBetweenUAndRt() {
        measureThree()
        val activity = openPlot("meas_1.bem")
        val now = Calendar.getInstance()
        // The date follows the file name as dd.MM.yyyy. Calendar months count from 0, hence the +
        // 1.
        assertTrue(activity.title.toString(), activity.title.startsWith("meas_1.bem (%02d.%02d.%04d".format(
            now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR))))
        val plot = activity.findViewById<PlotView>(R.id.plot)
        val u = ys(plot)
        assertEquals(42, u.size)
        // Points up to the test run's threshold come from curve1.
        assertEquals(0.1914978, u[0], 1e-6)
        assertEquals("U, V", ReflectionHelpers.getField(plot, "xtitle"))

        // The u_pol button switches between U and ρτ. A second tap must restore the U values
        // exactly.
        click(activity, R.id.u_pol)
        val rt = ys(plot)
        assertEquals("ρτ, Ohm·m", ReflectionHelpers.getField(plot, "xtitle"))
        assertTrue(rt[0] > 0 && rt[0] != u[0])
        click(activity, R.id.u_pol)
        assertEquals(u.toList(), ys(plot).toList())

        // The view is given a real size and drawn onto a bitmap. The test passes if drawing throws
        // nothing.
        plot.layout(0, 0, 800, 600)
        plot.draw(Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun movesToThePreviousAndNextFileOfTheFolder() {
        measureThree()
        val activity = openPlot("meas_1.bem")
        // From meas_1 the previous file is meas_0. At the first file the previous button is
        // disabled, and at meas_2 the next button is.
        click(activity, R.id.plot_prev)
        assertTrue(activity.title.startsWith("meas_0.bem"))
        assertFalse(activity.findViewById<Button>(R.id.plot_prev).isEnabled)
        click(activity, R.id.plot_next)
        click(activity, R.id.plot_next)
        assertTrue(activity.title.startsWith("meas_2.bem"))
        assertFalse(activity.findViewById<Button>(R.id.plot_next).isEnabled)
    }

    @Test
    fun theDetailsPageShowsTheRunsSettings() {
        measureThree()
        val activity = openPlot("meas_1.bem")
        // The details button flips the ViewSwitcher to the text page. meas_1 was measured with 2.0
        // A, so the text shows "Current: 2.00 A".
        click(activity, R.id.plot_details)
        val switcher = activity.findViewById<ViewSwitcher>(R.id.plot_switcher)
        assertEquals(R.id.plot_details_text, switcher.currentView.id)
        val details = activity.findViewById<TextView>(R.id.plot_details_text).text.toString()
        assertTrue(details, details.contains("Component: z") && details.contains("Current: 2.00 A")
            && details.contains("Range: 0.1 V"))
        // On the details page u_pol is disabled and the button's label turns back to "Plot".
        assertFalse(activity.findViewById<Button>(R.id.u_pol).isEnabled)
        assertEquals("Plot", activity.findViewById<Button>(R.id.plot_details).text)
        click(activity, R.id.plot_details)
        assertEquals(R.id.plot_parent, switcher.currentView.id)
        assertTrue(activity.findViewById<Button>(R.id.u_pol).isEnabled)
    }

    @Test
    fun deletesOnlyAfterConfirmationAndLeavesWithTheLastFile() {
        measureThree()
        val activity = openPlot("meas_1.bem")
        click(activity, R.id.remove)
        // Declining leaves the file in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(File(store, "meas_1.bem").exists())

        click(activity, R.id.remove)
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Delete meas_1.bem?", shadowOf(confirm).title)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs the posted work, after which the screen shows the previous file, meas_0.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(File(store, "meas_1.bem").exists())
        assertTrue(activity.title.startsWith("meas_0.bem"))

        // With meas_2 gone, meas_0 is the only file left. Deleting it returns to MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP set.
        File(store, "meas_2.bem").delete()
        val last = openPlot("meas_0.bem")
        click(last, R.id.remove)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val back = shadowOf(last).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertNotEquals(0, back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    @Test
    fun theXScaleFollowsThePlotSetting() {
        measureThree()
        // The "logarithmic" scale setting should turn on logScaleX.
        prefs.edit().putString("plot_scale", "logarithmic").commit()
        val plot = openPlot("meas_0.bem").findViewById<PlotView>(R.id.plot)
        assertTrue(ReflectionHelpers.getField(plot, "logScaleX"))
    }

    @Test
    fun theMainScreenOpensThePlotOnTheLastSavedFile() {
        // Before any run, lastFileName finds nothing, so only a message appears.
        val main = launchMain().get()
        main.findViewById<Button>(R.id.button_plot).performClick()
        assertEquals("No measurement file yet", ShadowToast.getTextOfLatestToast())

        measureThree()
        // The same main screen now finds meas_2, the highest file index the pivot reached.
        main.findViewById<Button>(R.id.button_plot).performClick()
        val plot = shadowOf(main).nextStartedActivity
        assertEquals(PlotActivity::class.java.name, plot.component!!.className)
        assertEquals(File(store, "meas_2.bem").absolutePath, plot.getStringExtra("path_to_bem"))
    }
}
