/*
 * Stand-in for the file chooser library com.obsez.android.lib.filechooser, which no package
 * registry here serves. It has only the members that MeasurementSettingsActivity calls: a dialog
 * that lists a folder's subfolders (and ".." for its parent) and the files whose names match the
 * regex, opens a folder when it is tapped and reports a tapped file through Result.onChoosePath.
 */
package com.obsez.android.lib.filechooser

import android.app.AlertDialog
import android.content.Context
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.io.File

/**
 * Each setter only stores an option, so every setter must come before build(), and with() must
 * come first because build() makes the views and dialog from that context. build() then opens the
 * start folder, and show() needs build() first. Each open() builds the entries and the row labels
 * from the same lists in the same order, with the parent first as "..", so a tapped row gives its
 * file. A root folder has no parent row.
 */
class ChooserDialog {
    fun interface CustomizePathView {
        fun customize(pathView: TextView)
    }

    interface Result {
        fun onChoosePath(dir: String, dirFile: File)
    }

    private lateinit var context: Context
    private var folder = File("/")
    private var dirOnly = false
    private var allowHidden = false
    private var filter = Regex(".*")
    private var titleFollowsDir = false
    private var displayPath = false
    private var customizePathView: CustomizePathView? = null
    private var result: Result? = null
    private var entries = listOf<File>()
    private lateinit var dialog: AlertDialog
    private lateinit var pathView: TextView
    private lateinit var listView: ListView

    fun with(context: Context): ChooserDialog {
        this.context = context
        return this
    }

    /**
     * A folder opens as it is; a file opens its folder.
     */
    fun withStartFile(path: String?): ChooserDialog {
        val start = File(path ?: "/")
        folder = if (start.isDirectory) start else start.parentFile ?: folder
        return this
    }

    fun withFilterRegex(dirOnly: Boolean, allowHidden: Boolean, regex: String): ChooserDialog {
        this.dirOnly = dirOnly
        this.allowHidden = allowHidden
        filter = Regex(regex)
        return this
    }

    fun titleFollowsDir(follows: Boolean): ChooserDialog {
        titleFollowsDir = follows
        return this
    }

    fun displayPath(display: Boolean): ChooserDialog {
        displayPath = display
        return this
    }

    fun customizePathView(customize: CustomizePathView): ChooserDialog {
        customizePathView = customize
        return this
    }

    fun withChosenListener(listener: Result): ChooserDialog {
        result = listener
        return this
    }

    fun build(): ChooserDialog {
        pathView = TextView(context)
        customizePathView?.customize(pathView)
        listView = ListView(context)
        listView.setOnItemClickListener { _, _, position, _ ->
            val chosen = entries[position]
            if (chosen.isDirectory) {
                open(chosen)
            } else {
                dialog.dismiss()
                result?.onChoosePath(chosen.absolutePath, chosen)
            }
        }
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(pathView)
        layout.addView(listView)
        dialog = AlertDialog.Builder(context)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
        open(folder)
        return this
    }

    fun show(): ChooserDialog {
        dialog.show()
        return this
    }

    private fun open(dir: File) {
        folder = dir
        val (dirs, files) = (dir.listFiles() ?: arrayOf())
                .filter { allowHidden || !it.name.startsWith(".") }
                .sortedBy { it.name }
                .partition { it.isDirectory }
        val parent = listOfNotNull(dir.parentFile)
        val shown = dirs + (if (dirOnly) listOf() else files.filter { filter.matches(it.name) })
        entries = parent + shown
        listView.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1,
                parent.map { ".." } + shown.map { if (it.isDirectory) it.name + "/" else it.name })
        if (titleFollowsDir) dialog.setTitle(dir.name)
        pathView.text = if (displayPath) dir.absolutePath else ""
    }
}
