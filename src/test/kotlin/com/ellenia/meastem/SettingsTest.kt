/*
 * Tests the app's three settings screens under Robolectric by building each activity and driving
 * its PreferenceFragment through the same dialogs a user would open. The helper screen gets the
 * fragment. The helpers type and pick each open a preference's dialog and change its field or
 * NumberPicker. They then hand over to confirm, which presses OK and runs the main looper. Each
 * test then checks two things: the value stored in prefs, which may differ from what was entered,
 * and the summary that the screen shows for it.
 */
package com.ellenia.meastem

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.widget.NumberPicker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** The three settings screens, used through their dialogs. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTestBase() {

    /**
     * setup() runs the activity through create, start and resume, so its fragment is already
     * attached when it is looked up; the cast fails if the content view holds any other fragment
     * type.
     */
    private fun <T : Activity> screen(type: Class<T>): PreferenceFragment =
        Robolectric.buildActivity(type).setup().get().fragmentManager
            .findFragmentById(android.R.id.content) as PreferenceFragment

    private fun confirm() {
        // getLatestAlertDialog is the dialog shown most recently, so this must follow the click
        // that opened the preference's dialog, with no other dialog shown in between.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work that the click posted to the main thread, so the stored value and the new
        // summary exist before the test asserts on them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun type(fragment: PreferenceFragment, key: String, text: String) {
        // The dialog must be open before its text is set and confirmed, in that order.
        clickPreference(fragment, key)
        (fragment.findPreference(key) as EditTextPreference).editText.setText(text)
        confirm()
    }

    private fun pick(fragment: PreferenceFragment, key: String, value: Int) {
        clickPreference(fragment, key)
        // The dialog must contain a NumberPicker with the app's number_picker id; setting the
        // value does not store it until confirm presses OK.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<NumberPicker>(R.id.number_picker).value = value
        confirm()
    }

    private fun summary(fragment: PreferenceFragment, key: String) = fragment.findPreference(key).summary.toString()

    @Test
    fun arraySettingsStoreFloatsAndShowThemAsSummaries() {
        // Stored before the screen is built, so the summary shows "3.0" from the start; the unset
        // measurement_step shows "0.0".
        prefs.edit().putFloat("line", 3F).commit()
        val array = screen(ArraySettingsActivity::class.java)
        assertEquals("3.0", summary(array, "line"))
        assertEquals("0.0", summary(array, "measurement_step"))

        type(array, "measurement_step", "12.5")
        assertEquals(12.5F, prefs.getFloat("measurement_step", 0F))
        assertEquals("12.5", summary(array, "measurement_step"))
        // Text that is not a number is stored as 0.
        type(array, "line", "abc")
        // The default of 1 makes sure the 0 was really stored and is not the fallback.
        assertEquals(0F, prefs.getFloat("line", 1F))
    }

    @Test
    fun theChooserOpensFoldersAndPicksAPrmFile() {
        // The store folder holds a text file, a .prm file and a folder with another .prm file, so
        // both opening a folder and the name filter come into play.
        File(store, "notes.txt").writeText("")
        File(store, "other.prm").writeText("")
        File(store, "coils").mkdir()
        File(store, "coils/loop.prm").writeText("")
        val measurement = screen(MeasurementSettingsActivity::class.java)
        clickPreference(measurement, "prm_file_location")
        val chooser = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("store", shadowOf(chooser).title)

        // The chooser labels folders with a trailing "/", so "coils/" opens the folder; the title
        // then changes to "coils".
        tapInDialog("coils/")
        assertEquals("coils", shadowOf(chooser).title)
        tapInDialog("loop.prm")
        // Tapping a file stores its absolute path, not the name shown in the list.
        val chosen = File(store, "coils/loop.prm").absolutePath
        assertEquals(chosen, prefs.getString("prm_file_location", ""))
        assertEquals(chosen, summary(measurement, "prm_file_location"))
    }

    @Test
    fun aNewStorePathOrBaseNameResetsTheFileNumber() {
        val measurement = screen(MeasurementSettingsActivity::class.java)
        for (key in arrayOf("store_filename_base", "store_path")) {
            // The pivot is set to 5 before each key, so each key's reset to 0 is seen on its own;
            // the default of -1 shows that 0 was written.
            BemFilenameUtil.setPivot(app, 5)
            type(measurement, key, "L3")
            assertEquals(0, prefs.getInt("file_pivot", -1))
            assertEquals("L3", summary(measurement, key))
        }
        // A root directory becomes the store path too.
        BemFilenameUtil.setPivot(app, 5)
        val root = app.getExternalFilesDirs(null)[0].absolutePath
        clickPreference(measurement, "root_dir_location")
        // Choosing an entry of root_dir_location also rewrites store_path and resets the pivot,
        // just as typing a path does.
        tapInDialog(root)
        assertEquals(root, prefs.getString("store_path", ""))
        assertEquals(root, summary(measurement, "store_path"))
        assertEquals(0, prefs.getInt("file_pivot", -1))
    }

    @Test
    fun anEmptyStorePathTakesTheFirstRootDirectory() {
        // With store_path removed before the screen is built, creating it fills in the first
        // external files directory, and root_dir_location shows that same path.
        prefs.edit().remove("store_path").commit()
        val measurement = screen(MeasurementSettingsActivity::class.java)
        val root = app.getExternalFilesDirs(null)[0].absolutePath
        assertEquals(root, prefs.getString("store_path", ""))
        assertEquals(root, summary(measurement, "root_dir_location"))
    }

    @Test
    fun anUnavailableStorageVolumeIsNotOffered() {
        // The platform gives a null directory for a volume that is removed or not mounted.
        ShadowEnvironment.setExternalStorageState("unknown")
        val measurement = screen(MeasurementSettingsActivity::class.java)
        // With the state set to "unknown" the list has no entries, and store_path keeps the store
        // folder it had.
        assertEquals(0, (measurement.findPreference("root_dir_location") as ListPreference).entries.size)
        assertEquals(store.absolutePath, summary(measurement, "store_path"))
    }

    @Test
    fun numberPickersStoreIntsDoubledWhereOnlyEven() {
        val measurement = screen(MeasurementSettingsActivity::class.java)
        // The default naccum shows "10"; picking 7 stores and shows 14, because the picker holds
        // half the value for this even-only setting, while timp stores 25 as picked.
        assertEquals("10", summary(measurement, "naccum"))
        pick(measurement, "naccum", 7)
        assertEquals(14, prefs.getInt("naccum", 0))
        assertEquals("14", summary(measurement, "naccum"))
        pick(measurement, "timp", 25)
        assertEquals(25, prefs.getInt("timp", 0))
    }

    @Test
    fun listPreferencesShowTheirEntryLabel() {
        // The stored value "1" is shown by its entry label "1 V", so summaries show labels, not
        // values.
        prefs.edit().putString("mpp_range", "1").commit()
        val measurement = screen(MeasurementSettingsActivity::class.java)
        assertEquals("1 V", summary(measurement, "mpp_range"))
        clickPreference(measurement, "sync_type")
        // Tapping the label "GPS" stores the value "gps", and the summary turns back into the
        // label.
        tapInDialog("GPS")
        assertEquals("gps", prefs.getString("sync_type", ""))
        assertEquals("GPS", summary(measurement, "sync_type"))
    }

    @Test
    fun plotSettingsStoreTheLowestExponentAndTheScale() {
        val plot = screen(PlotSettingsActivity::class.java)
        // plot_min is shown as "6" before anything is stored, and is stored unchanged as an Int
        // when picked.
        assertEquals("6", summary(plot, "plot_min"))
        pick(plot, "plot_min", 3)
        assertEquals(3, prefs.getInt("plot_min", 0))
        assertEquals("3", summary(plot, "plot_min"))
        clickPreference(plot, "plot_scale")
        // The label "Logarithmic" stores the value "logarithmic".
        tapInDialog("Logarithmic")
        assertEquals("logarithmic", prefs.getString("plot_scale", ""))
        assertEquals("Logarithmic", summary(plot, "plot_scale"))
    }
}
