/*
 * Shows the array settings screen. The activity hosts a preference fragment loaded from
 * settings_array, and the fragment keeps the summaries of seven numeric preferences showing their
 * current values. Summaries are first filled from stored floats once the activity exists, then
 * replaced by each newly entered value. Pausing the screen clears the shared
 * ElgeoUtils.canIncrement flag.
 */
package com.ellenia.meastem

import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager

import androidx.appcompat.app.AppCompatActivity

class ArraySettingsActivity : AppCompatActivity() {

    override fun onPause() {
        super.onPause()
        ElgeoUtils.canIncrement = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_array_settings)
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(android.R.id.content, MyPreferenceFragment()).commit()
        }
    }

    class MyPreferenceFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.settings_array)
            val keys = arrayOf("measurement_step", "line", "stn", "source_coil_area", "source_coil_nloops", "receiver_coil_area", "receiver_coil_nloops")
            for (key in keys) {
                if (findPreference(key) != null) {
                    val p: Preference = findPreference(key)
                    // The listener returns true so the new value is saved, and it shows that value
                    // as text in the summary. Keys absent from the XML are skipped.
                    p.onPreferenceChangeListener = Preference.OnPreferenceChangeListener{
                        preference: Preference?, newValue: Any? ->
                        preference!!.summary = newValue.toString()
                        true
                    }
                }
            }
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(activity.application)
            val keys = arrayOf("measurement_step", "line", "stn", "source_coil_area", "source_coil_nloops", "receiver_coil_area", "receiver_coil_nloops")
            for (key in keys) {
                if (findPreference(key) != null) {
                    // Values are read as floats with 0 as the default, so an unset key shows
                    // "0.0". A key stored as another type makes getFloat throw ClassCastException.
                    findPreference(key).summary = mPrefs.getFloat(key, 0f).toString()
                }
            }
        }
    }
}
