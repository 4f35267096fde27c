/*
 * Shows the measurement settings screen as a preference fragment and keeps each preference's
 * summary in step with its stored value. In onCreate the fragment loads the settings XML and
 * attaches listeners. A click on the parameter file entry opens a file chooser, and the choice is
 * written straight to the default shared preferences. Changes to the text, number and list entries
 * refresh their summaries. onActivityCreated then fills the root directory list with storage
 * paths, gives empty directory values the first path and copies the stored values into the
 * summaries. Changing the root directory also overwrites the store path, so the two start out
 * equal.
 */
package com.ellenia.meastem

import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.util.Log
import android.view.Gravity
import androidx.appcompat.app.AppCompatActivity
import com.obsez.android.lib.filechooser.ChooserDialog
import java.io.File

class MeasurementSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measurement_settings)

        // On recreation the framework restores the fragment from saved state, so it is added only
        // on a fresh start.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .replace(android.R.id.content, MyPreferenceFragment())
                    .commit()
        }
    }

    class MyPreferenceFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.settings_measurement)

            val activity = this.activity
            val application = activity.application
            val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(application)

            val prmPref = findPreference("prm_file_location")

            prmPref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    // The chooser opens at the last chosen parameter file, falling back to the
                    // store path and then to the primary external storage root, and lists only
                    // names ending in .prm.
                    ChooserDialog().with(this@MyPreferenceFragment.activity)
                            .withStartFile(defaultPrefs.getString("prm_file_location", defaultPrefs.getString("store_path", Environment.getExternalStorageDirectory().absolutePath)))
                            .withFilterRegex(false, false, ".*\\.(prm)")
                            .titleFollowsDir(true)
                            .displayPath(true)
                            .customizePathView(ChooserDialog.CustomizePathView { view -> view.gravity = Gravity.RIGHT })
                            .withChosenListener(object : ChooserDialog.Result {
                                // The choice is saved under the same key the chooser starts from,
                                // so the next opening begins at this file.
                                override fun onChoosePath(dir: String, dirFile: File) {
                                    Log.d("MEAS_IP", "got path: " + dir)
                                    prmPref.summary = dir

                                    val defaultPrefsEditor = defaultPrefs.edit()
                                    defaultPrefsEditor.putString("prm_file_location", dir)
                                    // If the editor has no apply() implementation, the call throws
                                    // AbstractMethodError and commit() writes the change
                                    // synchronously instead; every save in this file uses the same
                                    // fallback.
                                    try {
                                        defaultPrefsEditor.apply()
                                    } catch (error: AbstractMethodError) {
                                        defaultPrefsEditor.commit()
                                    }

                                }
                            })
                            .build()
                            .show()
                    return true
                }
            }

            for (key in arrayOf("root_dir_location", "store_path", "store_filename_base", "naccum", "timp")) {
                val pref: Preference = findPreference(key)

                pref.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                    // Returning true lets the preference store newValue itself; the listener only
                    // adds summaries and side effects.
                    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {

                        //reset if any of these change
                        if ((key == "root_dir_location") || (key == "store_path") || (key == "store_filename_base")) {
                            BemFilenameUtil.setPivot(this@MyPreferenceFragment.activity.application, 0)
                        }
                        preference.summary = newValue.toString()
                        // Picking a root directory also makes it the store path. Writing
                        // store_path through the editor does not run the store path's own
                        // listener, so setPivot is called once for this change.
                        if (key == "root_dir_location") {
                            val ptStorePath = findPreference("store_path")
                            ptStorePath?.summary = newValue as String?
                            val defaultPrefsEditor = defaultPrefs.edit()
                            defaultPrefsEditor.putString("store_path", newValue as String?)
                            try {
                                defaultPrefsEditor.apply()
                            } catch (error: AbstractMethodError) {
                                defaultPrefsEditor.commit()
                            }
                        }
                        return true
                    }
                }
            }

            for (key in arrayOf("sync_type", "mpp_range")) {
                val pref = findPreference(key) as ListPreference

                pref.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                        // Shows the label at the index where newValue appears among the entry
                        // values, not the raw value.
                        preference.summary = pref.entries[pref.findIndexOfValue(newValue as String?)]
                        return true
                    }
                }
            }

        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            val application = activity.application
            val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(application)


            //directory items
            var possibleDirs: Array<CharSequence>

            val pref = findPreference("root_dir_location") as ListPreference?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat on, offer the app's external files directory on each storage volume;
                // before that, only the primary external storage root. A volume that is removed or
                // not mounted has a null entry and is left out.
                possibleDirs = activity.getExternalFilesDirs(null).filterNotNull().map { file -> file.absolutePath }.toTypedArray<CharSequence>()
            } else {
                // Before KitKat the list has one entry, the primary external storage root.
                possibleDirs = arrayOf(Environment.getExternalStorageDirectory().absolutePath)
            }

            // Entries and entry values are the same paths, so the value stored for the root
            // directory is the full path shown to the user.
            pref?.entries = possibleDirs

            pref?.entryValues = possibleDirs

            for (key in arrayOf("prm_file_location", "root_dir_location", "store_path", "store_filename_base")) {
                val pref: Preference = findPreference(key)
                var curVal = defaultPrefs.getString(key, "")

                // A directory key with no stored value gets the first offered path and is saved at
                // once, so later readers find a path. With no paths offered, the else branch shows
                // whatever is stored, possibly an empty string.
                if ((key == "store_path" || key == "root_dir_location") && possibleDirs.size > 0) {

                    if (curVal == "") {

                        // With two mounted volumes on KitKat or later, this is the first entry of
                        // getExternalFilesDirs, which is the primary volume's app files directory.
                        curVal = possibleDirs[0].toString()
                        val defaultPrefsEditor = defaultPrefs.edit()
                        defaultPrefsEditor.putString(key, curVal)
                        try {
                            defaultPrefsEditor.apply()
                        } catch (error: AbstractMethodError) {
                            defaultPrefsEditor.commit()
                        }
                    }
                    pref.summary = curVal
                    Log.d("MEAS_IP", key + " set to " + curVal)
                } else {
                    pref.summary = curVal
                }

            }


            for (key in arrayOf("naccum", "timp")) {
                val pref: Preference = findPreference(key)
                // These keys are read with getInt, defaulting to 10 when unset; a value stored
                // under them as another type would make getInt throw ClassCastException.
                pref.summary = defaultPrefs.getInt(key, 10).toString()
            }

            for (key in arrayOf("sync_type", "mpp_range")) {
                val pref = findPreference(key) as ListPreference?
                if (pref != null) {
                    // A stored value that matches no entry, including the empty default, gives
                    // index -1 and leaves the summary from the XML.
                    val index = pref.findIndexOfValue(defaultPrefs.getString(key, ""))
                    if (index >= 0) {
                        pref.summary = pref.entries[index] as String

                    }
                }
            }


        }

        private fun addOrRemove(add: Boolean, key: String, pref_global: Preference) {

            val pref = this.findPreference(key)
            if (add) {
                if (pref == null) {
                    Log.d("MEAS_IP", "adding preference " + key)
                    this.preferenceScreen.addPreference(pref_global)
                }
            } else {
                if (pref != null) {
                    Log.d("MEAS_IP", "removing preference " + key)
                    this.preferenceScreen.removePreference(pref)
                }
            }
        }
    }
}
