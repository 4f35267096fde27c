/*
 * Tests how BemFilenameUtil names base_N.bem files in the folder given by store_path, with
 * store_filename_base set to L2. The int preference file_pivot is the index where the search for
 * the next free name starts. It is also the upper bound for finding the last saved file. The tests
 * set the pivot, create empty files, and read the pivot back.
 */
package com.ellenia.meastem

import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** BemFilenameUtil's numbering of base_N.bem files. */
@RunWith(RobolectricTestRunner::class)
class FileNumberingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val store = File(app.filesDir, "numbering").apply { mkdirs() }

    init {
        // commit writes at once, so the util reads these values in the same test.
        prefs.edit().putString("store_path", store.absolutePath).putString("store_filename_base", "L2").commit()
    }

    private fun pivot() = prefs.getInt("file_pivot", 0)

    @Test
    fun theNextNameIsTheFirstFreeOneFromThePivot() {
        File(store, "L2_0.bem").writeText("")
        File(store, "L2_1.bem").writeText("")
        // L2_0 and L2_1 exist, so index 2 is the first free one. It is returned as name and full
        // path and stored as the pivot.
        assertEquals(Pair("L2_2.bem", "$store/L2_2.bem"), BemFilenameUtil.calculateFileName(app))
        assertEquals(2, pivot())
        // Nothing is created, so the name stays free.
        assertEquals("L2_2.bem", BemFilenameUtil.calculateFileName(app).first)

        // A reset starts the search from 0 again; the first gap is taken.
        File(store, "L2_0.bem").delete()
        BemFilenameUtil.setPivot(app, 0)
        assertEquals("L2_0.bem", BemFilenameUtil.calculateFileName(app).first)
        assertEquals(0, pivot())
    }

    @Test
    fun theLastFileIsTheHighestExistingOneUpToThePivot() {
        File(store, "L2_0.bem").writeText("")
        File(store, "L2_1.bem").writeText("")
        File(store, "L2_5.bem").writeText("")
        // With pivot 2 the highest existing file at or below it is L2_1. L2_5 lies above the pivot
        // and is ignored.
        BemFilenameUtil.setPivot(app, 2)
        assertEquals(Pair("L2_1.bem", "$store/L2_1.bem"), BemFilenameUtil.lastFileName(app))

        BemFilenameUtil.setPivot(app, 0)
        // Decrementing from 0 gives -1, and no file index can be at or below that.
        BemFilenameUtil.decrementPivot(app)
        assertEquals(-1, pivot())
        assertNull(BemFilenameUtil.lastFileName(app))

        // Under the base "other" no file exists, even though L2 files up to index 3 do.
        prefs.edit().putString("store_filename_base", "other").putInt("file_pivot", 3).commit()
        assertNull(BemFilenameUtil.lastFileName(app))
    }
}
