/*
 * Shows measurement curves stored in binary .bem files and lets the user page through every .bem
 * file in the folder of the file named by the "path_to_bem" intent extra. readDirectory builds the
 * sorted list in files and sets cur_idx. plot() then loads the current file through readFile into
 * plotData and pushes its arrays to the PlotView, the title and the details text. The button
 * handlers only change cur_idx, u_or_Rt or the visible child of the switcher, then redraw. plot()
 * relies on readDirectory having found the starting file, since cur_idx is read with !!.
 */
package com.ellenia.meastem

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.appcompat.app.AppCompatActivity

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Comparator
import java.util.regex.Pattern

import kotlin.math.abs
import kotlin.math.pow

class PlotActivity : AppCompatActivity() {
    /**
     * Holds one parsed file: header values as read, plus three curves of NpointP entries each that
     * readFile derives.
     */
    class PlotData {
        var NpointP: Int = 0 // Количество точек
        var nE: Int = 0 // к-во точек для расчета производной на Et-Cpuu

        var v_range: Int = 0
        var Timp: Int = 0
        var Tpaus: Int = 0
        var Nacc: Int = 0 // Число накоплений
        var Current: Double = 0.0

        var Line: Double = 0.0
        var STN: Double = 0.0
        var Sgen: Double = 0.0
        var Srec: Double = 0.0
        var Ngcoil: Double = 0.0
        var Nrcoil: Double = 0.0

        /**
         * points_t holds time_abs divided by 1000, while Rtau is given time_abs divided by
         * 1,000,000, so the two use the same times at different scales.
         */
        var points_t = DoubleArray(0)
        var points_u = DoubleArray(0)
        var points_Rt = DoubleArray(0)
        var v_component: Int = 0
        var year: Int = 0
        var month: Int = 0
        var day: Int = 0
        var hour: Int = 0
        var minute: Int = 0
    }

    private var logScaleX: Boolean = false
    private var files: Array<File>? = null
    /**
     * Remains null if the starting name is not among the listed files, and every !! use then
     * throws.
     */
    private var cur_idx: Int? = null
    private var switcher_view: ViewSwitcher? = null
    private var plotData: PlotData? = null
    /**
     * 0 plots points_u, 1 plots points_Rt. It flips as 1 - value and is not reset by plot(), so
     * the choice carries over to other files.
     */
    private var u_or_Rt: Int = 0
    /**
     * Cached by plot() so the u_pol handler can redraw without re-reading the file.
     */
    private var xs: DoubleArray? = null

    fun readDirectory(firstfile: File) {
        val dir = File(firstfile.absolutePath).parentFile
        // listFiles returns null if the folder cannot be read, and the !! below then throws.
        files = dir.listFiles { f, s ->
            val file = File(f, s)
            !file.isDirectory && file.extension == "bem"
        }

        // Сортировка файлов по общей части имени и номеру
        val rule = "(.*\\D)(\\d+).bem"
        val pattern = Pattern.compile(rule)

        files!!.sortWith(Comparator<File>{a, b -> // Compare two file names
            val ma = pattern.matcher(a.name)
            val mb = pattern.matcher(b.name)

            var r: Int

            if (ma.find() && mb.find()) { // both match
                if (ma.group(1) == mb.group(1)) { // common part is equal
                    // parseInt throws NumberFormatException for digit runs beyond the Int range,
                    // which aborts the sort.
                    r = Integer.parseInt(ma.group(2)) - Integer.parseInt(mb.group(2))
                } else {      // different common part
                    r = ma.group(1).compareTo(mb.group(1))
                }
            } else { // doesn't match, compare all at once
                r = a.name.compareTo(b.name)
            }
            r
        }
        )

        // If no name matches, cur_idx keeps whatever value it had before.
        for (i in 0 until files!!.size) {
            if (firstfile.name ==files!![i].name) cur_idx = i
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plot)

        val path_to_bem = intent.getStringExtra("path_to_bem")
        readDirectory(File(path_to_bem))

        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        val scaleStr = prefs.getString("plot_scale", "linear")
        // Any other stored value leaves the X scale linear.
        if (scaleStr=="logarithmic")
            logScaleX = true

        switcher_view = findViewById(R.id.plot_switcher)

        val plot_next = findViewById<Button>(R.id.plot_next)
        plot_next.setOnClickListener(View.OnClickListener
        {
            if (cur_idx!! < files!!.size-1) {
                cur_idx = cur_idx!! + 1
                plot()
            }

        })

        val plot_prev = findViewById<Button>(R.id.plot_prev)
        plot_prev.setOnClickListener(View.OnClickListener
        {
            if (cur_idx!! > 0) {
                cur_idx = cur_idx!! - 1
                plot()
            }
        })

        val u_pol = findViewById<Button>(R.id.u_pol)
        u_pol.setOnClickListener(View.OnClickListener
        {
            // The minimum exponent is reset from the preference (default 6) and then forced to 1
            // for Rt, the same steps plot() takes.
            u_or_Rt = 1 - u_or_Rt
            setXtitle()
            var ys = plotData!!.points_u
            findViewById<PlotView>(R.id.plot).setMinExp( prefs.getInt("plot_min", 6) )
            if (u_or_Rt != 0) {
                ys = plotData!!.points_Rt
                findViewById<PlotView>(R.id.plot).setMinExp(1)
            }
            // Uses xs from the last plot() call, so this needs the plot() at the end of onCreate
            // to have run.
            findViewById<PlotView>(R.id.plot).setPoints(xs!!, ys)
        })

        val remove = findViewById<Button>(R.id.remove)
        remove.setOnClickListener(View.OnClickListener
        {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.removefile) + " " + files!![cur_idx!!].name + "?")
            builder.setIcon(android.R.drawable.ic_dialog_alert)
            // The result of delete() is ignored. The folder is listed again from a neighbour, the
            // previous one if present, so cur_idx lands on that neighbour's new position. With no
            // neighbour, control returns to MainActivity.
            builder.setPositiveButton("OK", DialogInterface.OnClickListener { dialog, which ->
                Log.d("MEAS_TEM", "Removing file ")
                try {
                    val f = files!![cur_idx!!]
                    f.delete()

                    if (cur_idx!! > 0) {
                        readDirectory(files!![cur_idx!! - 1])
                        plot()
                    } else if (cur_idx!! < files!!.size - 1) {
                        readDirectory(files!![cur_idx!! + 1])
                        plot()
                    } else {
                        onBackPressed()
                    }
                } catch(e: Exception) {
                    Log.d("MEAS_IP", e.message)
                }
            })

            builder.setNegativeButton(getString(R.string.cancel), DialogInterface.OnClickListener { dialog, which -> })

            builder.show()
        })

        val plot_details = findViewById<Button>(R.id.plot_details)
        plot_details.setOnClickListener(View.OnClickListener
        {
            // The u/Rt toggle only works while the plot child is visible, and the button label
            // names the view it will switch to.
            switcher_view!!.showNext()
            val nextView = switcher_view!!.currentView
            if (nextView.id == R.id.plot_parent) {
                val u_pol = findViewById<Button>(R.id.u_pol)
                u_pol.isEnabled = true

                val plot_details_btn = findViewById<Button>(R.id.plot_details)
                plot_details_btn.text = resources.getString(R.string.plot_details)
            } else {
                val u_pol = findViewById<Button>(R.id.u_pol)
                u_pol.isEnabled = false

                val plot_details_btn = findViewById<Button>(R.id.plot_details)
                plot_details_btn.text = resources.getString(R.string.plot)
            }

        })

        plot()
    }

    /**
     * Aeff = (Sgen·Srec·Ngcoil·Nrcoil/20)^(2/3)·k/1e10 and rt = Aeff/(t^(5/3)·|u/Current|^(2/3)).
     * With Sgen = Srec = 1 and Ngcoil = Nrcoil = 20: 400/20 = 20, 20^(2/3) ≈ 7.37, times k ≈ 3.43,
     * so Aeff ≈ 3.43e-10, and with t = 1 and u/Current = 1 the result is ≈ 3.43e-10.
     */
    private fun Rtau(gd: PlotData, u_: Double, t: Double): Double {
        val k = 0.4658004467

        var u = u_

        var Aeff = gd.Sgen * gd.Srec * gd.Ngcoil * gd.Nrcoil / 20.0

        Aeff = Math.pow(Aeff, 2/3.0) * k / 1E10

        // |u| is held at 1e-7 or more, so the voltage term is never zero.
        if (abs(u) < 1e-7)
            u = 1e-7

        // A zero current makes u/Current undefined, so 0 is returned instead.
        if (gd.Current == 0.0) return 0.0

        val rt = Aeff / (t.pow(1.66666666666) * abs(u / gd.Current).pow(0.6666666666666))

        return rt
    }

    companion object {
        /**
         * Reads 4 bytes as a little-endian IEEE float. With ByteArrayInputStream a short read
         * leaves the tail bytes zero, so a truncated file yields zeros instead of an exception.
         */
        fun readFloat(s: InputStream): Double {
            val arr = ByteArray(4)
            s.read(arr)
            val buffer = ByteBuffer.wrap(arr)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            return buffer.getFloat(0).toDouble()
        }

        /**
         * Little-endian signed 16-bit value, so the range is -32768..32767.
         */
        fun readShort(s: InputStream): Int {
            val arr = ByteArray(2)
            s.read(arr)
            val buffer = ByteBuffer.wrap(arr)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            return buffer.getShort(0).toInt()
        }
    }


    /**
     * Expected layout: 14 shorts (28 bytes), 9 floats (36 bytes), two arrays of NpointP floats,
     * then 5 date shorts. For NpointP = 100 that is 64 + 800 + 10 = 874 bytes.
     */
    private fun readFile(f: File) {
        // Read whole, so the file is closed even when parsing throws.
        val s = ByteArrayInputStream(f.readBytes())

        plotData = PlotData()
        val gd = plotData!!

        // Неиспользуемые поля заголовка пропускаются
        readShort(s)
        gd.v_range = readShort(s) // v_range

        gd.v_component = readShort(s)  // 0 = x, 1 = y, 2 = z
        readShort(s)
        gd.Nacc = readShort(s)
        readShort(s)
        readShort(s)
        readShort(s)
        gd.nE = readShort(s)
        gd.Timp = readShort(s)
        gd.Tpaus = readShort(s)
        gd.NpointP = readShort(s)
        readShort(s)
        readShort(s)

        gd.Current = readFloat(s)

        gd.Line = readFloat(s)  // длина провода
        gd.STN = readFloat(s)  // P (n/Пи4)
        gd.Sgen = readFloat(s)
        gd.Srec = readFloat(s)
        gd.Ngcoil = readFloat(s)
        gd.Nrcoil = readFloat(s)
        readFloat(s)
        readFloat(s)

        // A negative NpointP from a corrupt header throws NegativeArraySizeException here.
        val temp = DoubleArray(gd.NpointP)
        val inputdat = DoubleArray(gd.NpointP) // Массив точек из основной ветви

        for (i in 0 until gd.NpointP)
            temp[i] = readFloat(s)

        for (i in 0 until gd.NpointP)
            inputdat[i] = readFloat(s)

        gd.year = readShort(s)
        gd.month = readShort(s)
        gd.day = readShort(s)
        gd.hour = readShort(s)
        gd.minute = readShort(s)
        s.close()

        // Подготовка данных к построению графика
        val Nb: Int

        gd.points_u = DoubleArray(gd.NpointP)
        gd.points_Rt = DoubleArray(gd.NpointP)
        gd.points_t = DoubleArray(gd.NpointP)

        // pair.first supplies the sample times and pair.second is used only for the Nb threshold
        // below. Both are indexed up to NpointP - 1.
        val pair = ElgeoUtils.calcTimePoints(gd.NpointP)
        val time_abs = pair.first

        for (i in 0 until gd.NpointP)
            gd.points_t[i] = time_abs[i] / 1000.0

        if (gd.nE == 0)
            Nb = 0
        else {
            // Первая точка после порога; если такой нет, последняя точка
            Nb = (1..gd.NpointP - 1).firstOrNull { i -> (pair.second[i-1] > (pair.second[gd.nE - 1] + 1000 * 0.21)) } ?: gd.NpointP - 1
        }

        Log.d("MEAS_TEM", "Ne = " + gd.nE + ", Nb = " + Nb)

        // Обработка симметрии
        if (Nb > 0) {
            // Points 0..Nb inclusive come from the first array and the rest from the second. Nb =
            // 0 uses the second array throughout.
            for (i in 0..Nb) {//  // Ослабленное измерение , нет асимметрии
                gd.points_u[i] = temp[i]
            }
            for (i in (Nb + 1) until gd.NpointP) //   // Обычное измерение , есть асимметрия
                gd.points_u[i] = inputdat[i]
        } else
            gd.points_u = inputdat.copyOf()

        for (i in 0 until gd.NpointP)
            gd.points_Rt[i] = Rtau(gd, gd.points_u[i], time_abs[i] / 1000000.0 )
    }

    private fun setXtitle() {
        if (u_or_Rt == 0)
            findViewById<PlotView>(R.id.plot).setXtitle(getString(R.string.plot_u_title))
        else
            findViewById<PlotView>(R.id.plot).setXtitle(getString(R.string.plot_rt_title))
    }

    private fun setYtitle() {
        findViewById<PlotView>(R.id.plot).setYtitle(getString(R.string.plot_t_title))
    }

    /**
     * Only indexes 0 to 3 are looked up in the array resource. Anything else gives an empty
     * string.
     */
    private fun rangeTEM(y: Int): String {
        if (y >= 0 && y < 4)
            return resources.getStringArray(R.array.mpp_ranges)[y]
        return ("")
    }

    private fun updateDetails() {
        var details = StringBuilder()
        // Component codes 0, 1 and 2 map to x, y and z. Any other value, or a missing plotData,
        // shows "?".
        details.append(String.format(getString(R.string.plot_fmt_mpp), when (plotData?.v_component) {0 -> "x"; 1 -> "y"; 2 -> "z"; else -> "?"}))
        details.append(String.format(getString(R.string.plot_fmt_pr), plotData!!.Line))
        details.append(String.format(getString(R.string.plot_fmt_pk), plotData!!.STN))
        details.append(String.format(getString(R.string.plot_fmt_range), rangeTEM(plotData!!.v_range)))
        details.append(String.format(getString(R.string.plot_fmt_timp), plotData!!.Timp))
        details.append(String.format(getString(R.string.plot_fmt_tpaus), plotData!!.Tpaus))
        details.append(String.format(getString(R.string.plot_fmt_current), plotData!!.Current))
        details.append(String.format(getString(R.string.plot_fmt_accum), plotData!!.Nacc))

        findViewById<TextView>(R.id.plot_details_text).text = details
    }

    /**
     * Each call re-reads the file at cur_idx, so plotData, xs and the details always match the
     * file currently shown.
     */
    fun plot() {
        findViewById<Button>(R.id.plot_next).isEnabled = cur_idx!! < files!!.size-1
        findViewById<Button>(R.id.plot_prev).isEnabled = cur_idx!! > 0

        readFile(files!![cur_idx!!])

        // The date is shown as day.month.year hour:minute, zero-padded.
        title = files!![cur_idx!!].name + String.format(" (%02d.%02d.%04d %02d:%02d)", plotData!!.day, plotData!!.month, plotData!!.year, plotData!!.hour, plotData!!.minute)

        xs = plotData!!.points_t
        var ys = plotData!!.points_u
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        findViewById<PlotView>(R.id.plot).setMinExp( prefs.getInt("plot_min", 6) )
        if (u_or_Rt != 0) {
            ys = plotData!!.points_Rt
            findViewById<PlotView>(R.id.plot).setMinExp(1)
        }

        setXtitle()
        setYtitle()

        findViewById<PlotView>(R.id.plot).setPoints(xs!!, ys)

        findViewById<PlotView>(R.id.plot).setLogScaleX(logScaleX)

        updateDetails()
    }

    /**
     * Starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP instead of finishing. If MainActivity is
     * already in the task, this activity and any others above it are closed.
     */
    override fun onBackPressed() {
        val intent =  Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }
}
