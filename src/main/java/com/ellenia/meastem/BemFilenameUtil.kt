/*
 * Chooses .bem file names of the form base_pivot.bem inside a stored directory and keeps the
 * counter "file_pivot" in default shared preferences. calculateFileName scans upward from the
 * stored pivot to the first name with no existing file, and saves the pivot if it moved.
 * lastFileName scans downward to the newest existing file and leaves the pivot unchanged.
 * decrementPivot and setPivot change the counter directly. The base name defaults to "meas", and
 * the path defaults to the external storage root.
 */
package com.ellenia.meastem

import android.app.Application
import android.os.Environment
import android.preference.PreferenceManager
import android.util.Log

import java.io.File

class BemFilenameUtil {

    companion object {

        fun setPivot(application: Application, pivot: Int) {
            Log.d("MEAS_IP", "setting filename pivot to " + pivot)
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(application)
            val mEditor = mPrefs.edit()
            try {
                mEditor.putInt("file_pivot", pivot)
            }
            catch (e: Exception) {
                e.printStackTrace()
            }

            // apply writes in the background. If the editor throws AbstractMethodError, the code
            // falls back to the synchronous commit.
            try {
                mEditor.apply()
            }
            catch (e: AbstractMethodError) {
                mEditor.commit()
            }
        }

        fun decrementPivot(application: Application)
        {
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(application)
            val pivot = mPrefs.getInt("file_pivot", 0)
            // There is no lower bound, so decrementing from 0 stores -1, which makes lastFileName
            // return null.
            setPivot(application, (pivot-1))
        }

        fun calculateFileName(application: Application): Pair<String, String> {
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(application)
            var pivot = mPrefs.getInt("file_pivot", 0)
            val basename = mPrefs.getString("store_filename_base", "meas")
            val defaultStoragePath = mPrefs.getString("store_path", Environment.getExternalStorageDirectory().absolutePath)

            var foundpivot = false
            var fname: String
            var fpath: String
            // For example, pivot 2 with meas_2.bem and meas_3.bem present ends at meas_4.bem.
            while (true) {
                fname = "%s_%d.bem".format(basename, pivot)
                fpath = "%s/%s".format(defaultStoragePath, fname)
                val f = File(fpath)
                if (!f.exists()) break
                else {
                    pivot++
                    foundpivot = true
                    continue
                }
            }
            // The pivot is saved only when it advanced, so it names the returned file. That file
            // is not created here, so repeated calls return the same name until the file exists.
            if (foundpivot) setPivot(application, pivot)
            return Pair(fname, fpath)
        }

        /**
        Calculates the name of the last bem file, which may not be the same as "last found"

        Example:
        There exist two files: L2_STN1_0.bem, L2_STN1_1.bem and the variable's file_pivot = 2

        when looking for the next available filename, the found one is L2_STN1_2.bem so the pivot will not update
        when looking for the last available filename, the found one is L2_STN1_1.bem
         */
        fun lastFileName(application: Application): Pair<String, String>? {
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(application)
            var pivot = mPrefs.getInt("file_pivot", 0)
            val basename = mPrefs.getString("store_filename_base", "meas")
            val defaultStoragePath = mPrefs.getString("store_path", Environment.getExternalStorageDirectory().absolutePath)

            if (pivot < 0) {
                Log.d("MEAS_TEM", "negative pivot: " + pivot)
                return null
            }

            // The scan includes pivot 0. For example, pivot 2 with only meas_0.bem and meas_1.bem
            // present returns meas_1.bem.
            while (pivot >= 0) {
                val fname = "%s_%d.bem".format(basename, pivot)
                val fpath = "%s/%s".format(defaultStoragePath, fname)
                if (File(fpath).exists()) {
                    return Pair(fname, fpath)
                }

                pivot--
            }

            // This is reached when no file exists at or below the stored pivot.
            return null
        }
    }
}
