/*
 * Shows the plot settings screen in the same way as the measurement settings. In onCreate the
 * fragment loads the settings XML and attaches listeners that update summaries, and
 * onActivityCreated copies the stored values into the summaries. plot_min is shown as its int
 * value, 6 when unset, and plot_scale as the label of its selected list entry.
 */
package com.ellenia.meastem

import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity

class PlotSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plot_settings)

        // The fragment is added only without saved state, since the framework restores it on
        // recreation.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .replace(android.R.id.content, MyPreferenceFragment())
                    .commit()
        }
    }

    class MyPreferenceFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.settings_plot)


            for (key in arrayOf("plot_min")) {
                val pref = findPreference(key)
                pref?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                        // Returning true lets the preference keep the new value; the summary shows
                        // it as text.
                        preference.summary = newValue.toString()
                        return true
                    }

                }

            }

            for (key in arrayOf("plot_scale")) {
                val pref = findPreference(key) as ListPreference?
                if (pref != null) {
                    pref.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                            // Shows the label at the index where newValue appears among the entry
                            // values.
                            preference.summary = pref.entries[pref.findIndexOfValue(newValue as String?)]
                            return true
                        }

                    }
                }

            }

        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            val application = activity.application
            val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(application)


            for (key in arrayOf("plot_min")) {
                val pref: Preference = findPreference(key)
                pref.summary = defaultPrefs.getInt(key, 6).toString()
            }

            for (key in arrayOf("plot_scale")) {
                val pref = findPreference(key) as ListPreference?
                pref?.findIndexOfValue(defaultPrefs.getString(key, ""))?.takeIf { it >= 0 }?.let {
                    pref.summary = pref.entries[it] as String
                }
            }

        }
    }

}
