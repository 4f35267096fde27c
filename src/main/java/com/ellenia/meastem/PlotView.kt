/*
 * Draws a line-and-dot chart of paired x and y arrays on a black background, with a decade grid
 * and power-of-ten labels. setPoints scans the data once to find the decades covered by x and by
 * positive and negative y. onDraw turns those decades into margins, then draws the grid, the data
 * and the titles. Both plot-to-screen mappings read the decades and margins left in fields, so
 * setPoints must run before the first draw, since the x decades are dereferenced with !!. The y
 * axis uses a signed logarithm that passes smoothly through zero, and the x axis is linear or
 * logarithmic as chosen.
 */
package com.ellenia.meastem

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.TextView
import kotlin.math.log

class PlotView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    /**
     * Sets the y floor: setPoints raises y decades to at least -minExp, and plotToScreenY uses
     * 10^(-minExp-1) as the scale of its signed logarithm.
     */
    private var minExp = 6
    /**
     * Floor of the smallest log10 and ceiling of the largest log10 over x in (0, 1e15); null until
     * setPoints runs.
     */
    private var min_x_power10: Int? = null
    private var max_x_power10: Int? = null
    /**
     * Ceiling of log10 of the largest positive y and of the largest negative magnitude; null means
     * no values on that side, and that half of the y axis collapses to zero.
     */
    private var max_y_power10_pos: Int? = null
    private var max_y_power10_neg: Int? = null
    /**
     * The linear x axis ends at max_x_multiplier * 10^(max_x_power10-1); for a largest x of 350
     * that is 4 * 100 = 400.
     */
    private var max_x_multiplier: Int = 0
    /**
     * Recomputed from text metrics on every onDraw, before any mapping reads them.
     */
    private var margin_top: Int = 0
    private var margin_bottom: Int = 0
    private var margin_left: Int = 0
    private var margin_right: Int = 0
    private var xs: DoubleArray? = null
    private var ys: DoubleArray? = null
    private var logScaleX: Boolean = false

    private var xtitle = ""
    private var ytitle = ""

    /**
     * The clamp in setPoints uses the value at that call, while drawing reads it later, so set it
     * before setPoints; no redraw is requested here.
     */
    fun setMinExp(minexp: Int) {
        minExp = minexp
    }

    /**
     * Resets every range, then rebuilds it from the data; drawData pairs the arrays by index, so
     * ys must be at least as long as xs.
     */
    fun setPoints(xs: DoubleArray, ys: DoubleArray) {
        this.xs = xs
        this.ys = ys
        max_x_multiplier = 0
        min_x_power10 = null
        max_x_power10 = null
        max_y_power10_pos = null
        max_y_power10_neg = null
        for (x in xs) {
            // Zero, negatives and huge values are skipped for the x range because log10 is
            // undefined or out of range for them.
            if (!(x > 0 && x < 1e+15)) {
                continue
            }
            // For x = 350, log10 is about 2.54, giving max_x 3 and min_x 2; for x = 100 both are
            // 2.
            val max_x = Math.ceil(log(x, 10.0))
            val min_x = Math.floor(log(x, 10.0))
            if (max_x_power10 == null || (max_x_power10!! < max_x)) {
                max_x_power10 = max_x.toInt()
                // For x = 100 the multiplier is ceil(100/10) = 10, so the axis ends exactly at
                // 100.
                max_x_multiplier = Math.ceil(x / Math.pow(10.0, max_x_power10!!.toDouble() - 1)).toInt()
            }
            if (min_x_power10 != null) {
                if (min_x_power10!! > min_x) {
                    min_x_power10 = min_x.toInt()
                }
            } else {
                min_x_power10 = min_x.toInt()
            }
            // A later x in the same top decade can pass the current end: after 350 (end 400), x =
            // 720 raises the multiplier to ceil(7.2) = 8.
            if (x > Math.pow(10.0, max_x_power10!!.toDouble() - 1) * max_x_multiplier.toDouble()) {
                max_x_multiplier = Math.ceil(x / Math.pow(10.0, max_x_power10!!.toDouble() - 1)).toInt()
            }
        }
        for (y in ys) {
            // positive power
            if (y>0 && y < 1e+15) {
                val max_y = Math.ceil(log(y, 10.0))
                if (max_y_power10_pos != null) {
                    if (max_y_power10_pos!! < max_y) {
                        max_y_power10_pos = max_y.toInt()
                    }
                } else {
                    max_y_power10_pos = max_y.toInt()
                }
            }
            // negative power
            if (y<0 && y > -1e+15) {
                // Uses the magnitude so negative values get their own decade range, mirrored below
                // zero.
                val max_y = Math.ceil(log(-y, 10.0))
                if (max_y_power10_neg != null) {
                    if (max_y_power10_neg!! >= max_y) {
                        // Keeps the larger magnitude already found.
                        continue
                    }
                }
                max_y_power10_neg = max_y.toInt()
            }
        }
        // E.g. a largest y of 1e-9 gives -9, which is raised to -6 with the default minExp, so the
        // grid always starts at 10^-minExp.
        if (max_y_power10_pos != null && max_y_power10_pos!! < -minExp) {
            max_y_power10_pos = -minExp
        }
        if (max_y_power10_neg != null && max_y_power10_neg!! < -minExp) {
            max_y_power10_neg = -minExp
        }
        // With no x in (0, 1e15), the range falls back to decades 0..1, and to 0..1 on a linear
        // axis.
        if (min_x_power10 == null) {
            Log.d("MEAS_IP", "Unexpected min_x_power10 == null")
            min_x_power10 = 0
        }
        if (max_x_power10 == null) {
            Log.d("MEAS_IP", "Unexpected max_x_power10 == null")
            max_x_power10 = min_x_power10!!+1
            max_x_multiplier = 1
        }
        // Requests a redraw so onDraw picks up the new ranges.
        invalidate()
    }

    fun setXtitle(title: String) {
        xtitle = title
        invalidate()
    }

    fun setYtitle(title: String) {
        ytitle = title
        invalidate()
    }

    fun setLogScaleX(value: Boolean) {
        logScaleX = value
        invalidate()
    }

    /**
     * Linear: with width 1000, margins 100 left and 200 right, and an axis end of 400, x = 200
     * maps to 100 + 700 * 0.5 = 450. Log: log10(x) is placed between the decades min_x_power10 and
     * max_x_power10.
     */
    private fun plotToScreenX(x: Double, screenBounds: Rect): Float {
        var minx = 0.0
        var maxx = max_x_multiplier.toDouble() * Math.pow(10.0, max_x_power10!!.toDouble() - 1)
        var value = x
        if (logScaleX) {
            minx = min_x_power10!!.toDouble()
            maxx = max_x_power10!!.toDouble()
            value = log(x, 10.0)
        }
        return (margin_left + (screenBounds.width() - margin_right - margin_left) * (value - minx) / (maxx - minx)).toFloat()
    }

    private fun plotToScreenY(y: Double, screenBounds: Rect): Float {
        // Same y extremes as drawGrid uses: ±10^decade, or 0 when that side has no data.
        val min_y = if (max_y_power10_neg != null) -Math.pow(10.0, max_y_power10_neg!!.toDouble()) else 0.0
        val max_y = if (max_y_power10_pos != null) Math.pow(10.0, max_y_power10_pos!!.toDouble()) else 0.0

        // Maps y to sign * log10(1 + |y|/minExp10): zero maps to zero, and far above minExp10 the
        // result is about log10|y| + minExp + 1. With minExp 6, y = 1 gives about 7.0, and y =
        // 1e-6 gives log10(11), about 1.04.
        val minExp10 = Math.pow(10.0, -minExp.toDouble() - 1)
        val transfY: Double
        if (y > 0) {
            transfY = +log(y/minExp10+1, 10.0);
        } else {
            transfY = -log(1-y/minExp10, 10.0);
        }
        val transfMinY = -log(1-min_y/minExp10, 10.0);
        val transfMaxY = +log(max_y/minExp10+1, 10.0);
        // Subtracting from 1 puts larger y higher: max_y lands at margin_top, min_y at height
        // minus margin_bottom.
        return (margin_top + (screenBounds.height() - margin_top - margin_bottom) * (1 - (transfY-transfMinY)/(transfMaxY - transfMinY))).toFloat()
    }

    private fun drawGrid(canvas: Canvas): Unit {
        val paintdot = Paint()
        paintdot.setStyle(Paint.Style.STROKE)
        paintdot.strokeWidth = 2f
        paintdot.color = Color.GRAY
        val paintline = Paint(paintdot)
        paintline.strokeWidth = 1f

        val minx_grid: Double
        val maxx_grid: Double

        // The extents match plotToScreenX's domain; in log mode they are raw values because
        // plotToScreenX takes the logarithm itself.
        if (logScaleX) {
            minx_grid = Math.pow(10.0,min_x_power10!!.toDouble())
            maxx_grid = Math.pow(10.0,max_x_power10!!.toDouble())
        } else {
            minx_grid = 0.0
            maxx_grid = max_x_multiplier.toDouble()*Math.pow(10.0, max_x_power10!!.toDouble()-1)
        }

        // Gridline explicit points
        if (max_y_power10_pos != null) {
            // Short 10-pixel ticks at 1..9 times 10^(-minExp-1) fill the linear-like band between
            // zero and the first decade line.
            for (i in 1..9) {
                val y = i.toDouble() * Math.pow(10.0, -minExp.toDouble() - 1)
                canvas.drawLine(plotToScreenX(minx_grid, canvas.clipBounds),
                    plotToScreenY(y, canvas.clipBounds),
                    plotToScreenX(minx_grid, canvas.clipBounds) + 10,
                    plotToScreenY(y, canvas.clipBounds),
                    paintline)
            }
            // Each decade from 10^-minExp to the top gets a full line and a label. Decades above
            // the lowest get 2..9 ticks of the decade below, because the loop above already covers
            // the span under the lowest one.
            for (p in -minExp..max_y_power10_pos!!) {
                val y = Math.pow(10.0, p.toDouble())
                if (p>-minExp) {
                    // there are lower gridlines
                    for (i in 2..9) {
                        val y0 = i.toDouble() * Math.pow(10.0, p.toDouble() - 1)
                        canvas.drawLine(plotToScreenX(minx_grid, canvas.clipBounds),
                            plotToScreenY(y0, canvas.clipBounds),
                            plotToScreenX(minx_grid, canvas.clipBounds) + 10,
                            plotToScreenY(y0, canvas.clipBounds),
                            paintline)
                    }
                }
                canvas.drawLine(plotToScreenX(minx_grid, canvas.clipBounds),
                                plotToScreenY(y, canvas.clipBounds),
                                plotToScreenX(maxx_grid, canvas.clipBounds),
                                plotToScreenY(y, canvas.clipBounds),
                                paintdot)
                // Labels sit at 20% of the left margin, which onDraw sized from the width of a
                // sample label.
                drawPowerTen(p, (margin_left*0.2).toFloat(), plotToScreenY(y, canvas.clipBounds), false, false, canvas)
            }
        }

        // Mirror of the positive half, with values negated and labels drawn with a minus sign.
        if (max_y_power10_neg != null) {
            for (i in 1..9) {
                val y = -1 * i.toDouble() * Math.pow(10.0, -minExp.toDouble() - 1)
                canvas.drawLine(plotToScreenX(minx_grid, canvas.clipBounds),
                    plotToScreenY(y, canvas.clipBounds),
                    plotToScreenX(minx_grid, canvas.clipBounds) + 10,
                    plotToScreenY(y, canvas.clipBounds),
                    paintline)
            }
            for (p in -minExp..max_y_power10_neg!!) {
                val y = -Math.pow(10.0, p.toDouble())
                if (p>-minExp) {
                    // there are lower gridlines
                    for (i in 2..9) {
                        val y0 = -1 * i.toDouble() * Math.pow(10.0, p.toDouble() - 1)
                        canvas.drawLine(plotToScreenX(minx_grid, canvas.clipBounds),
                            plotToScreenY(y0, canvas.clipBounds),
                            plotToScreenX(minx_grid, canvas.clipBounds) + 10,
                            plotToScreenY(y0, canvas.clipBounds),
                            paintline)
                    }
                }
                canvas.drawLine(plotToScreenX(minx_grid, canvas.clipBounds),
                    plotToScreenY(y, canvas.clipBounds),
                    plotToScreenX(maxx_grid, canvas.clipBounds),
                    plotToScreenY(y, canvas.clipBounds),
                    paintdot)
                drawPowerTen(p, (margin_left*0.2).toFloat(), plotToScreenY(y, canvas.clipBounds), true, false, canvas)
            }
        }

        // draw zero line
        run {
            // The zero line is drawn whether or not any data is negative.
            val zero = plotToScreenY(0.0, canvas.clipBounds)
            val zero_x = plotToScreenX(0.0, canvas.clipBounds)
            // draw big fat zero
            var paint = createTextPaint(canvas)
            var bounds = Rect()
            paint.getTextBounds("0", 0, 1, bounds)
            canvas.drawLine(plotToScreenX(minx_grid, canvas.clipBounds), zero, plotToScreenX(maxx_grid, canvas.clipBounds), zero, paintdot)
            // The "0" is centred on the line by shifting its baseline down by half the text
            // height.
            canvas.drawText("0", (margin_left * 0.4).toFloat(), zero + bounds.height() / 2, paint)
        }

        val min_y = if (max_y_power10_neg != null) -Math.pow(10.0, max_y_power10_neg!!.toDouble()) else 0.0
        val max_y = if (max_y_power10_pos != null) Math.pow(10.0, max_y_power10_pos!!.toDouble()) else 0.0

        if (logScaleX) {
            // draw vertical grid lines
            for (p in min_x_power10!!..max_x_power10!!) {
                val x = Math.pow(10.0, p.toDouble())
                if (p > min_x_power10!!) {
                    // draw internal grid lines
                    for (i in 2..9) {
                        val x0 = i.toDouble() * Math.pow(10.0, p.toDouble() - 1)
                        canvas.drawLine(plotToScreenX(x0, canvas.clipBounds),
                            plotToScreenY(min_y, canvas.clipBounds)-10,
                            plotToScreenX(x0, canvas.clipBounds),
                            plotToScreenY(min_y, canvas.clipBounds),
                            paintline)
                    }
                }
                canvas.drawLine(plotToScreenX(x, canvas.clipBounds),
                    plotToScreenY(min_y, canvas.clipBounds),
                    plotToScreenX(x, canvas.clipBounds),
                    plotToScreenY(max_y, canvas.clipBounds),
                    paintdot)
                drawPowerTen(p, plotToScreenX(x, canvas.clipBounds), (canvas.clipBounds.height() - margin_bottom * 0.4f), false, true, canvas)
            }
        } else {
            var paint = createTextPaint(canvas)
            // Same axis end as plotToScreenX uses in linear mode.
            val maxx = Math.pow(10.0, max_x_power10!!.toDouble()-1)*max_x_multiplier.toDouble()
            // choose splits for the plotting
            var splitpoints = intArrayOf(0, max_x_multiplier)
            // Labels split the axis into thirds when the multiplier divides by 3, and halves when
            // it divides by 2; otherwise only the ends get labels. E.g. 9 gives 0,3,6,9; 10 gives
            // 0,5,10; 7 gives 0,7.
            if (max_x_multiplier % 3 == 0) {
                splitpoints = intArrayOf(0, max_x_multiplier/3, max_x_multiplier*2/3, max_x_multiplier)
            } else {
                if (max_x_multiplier % 2 == 0) {
                    splitpoints = intArrayOf(0, max_x_multiplier/2, max_x_multiplier)
                }
            }

            // One vertical line per step of 10^(max_x_power10-1): multiplier 4 with end 400 gives
            // lines at 0, 100, 200, 300 and 400.
            for (i in 0..max_x_multiplier) {
                val x = i.toDouble() * maxx / max_x_multiplier.toDouble()
                canvas.drawLine(plotToScreenX(x, canvas.clipBounds),
                    plotToScreenY(min_y, canvas.clipBounds),
                    plotToScreenX(x, canvas.clipBounds),
                    plotToScreenY(max_y, canvas.clipBounds),
                    paintdot)
            }
            for (i in splitpoints) {
                val x = i.toDouble() * maxx/max_x_multiplier.toDouble()
                val x0 = plotToScreenX(x, canvas.clipBounds)
                // Labels show the integer part, centred on the line and placed at 20% of the
                // bottom margin above the bottom edge.
                canvas.drawText(x.toInt().toString(), x0- (paint.measureText(x.toInt().toString()) / 2), (canvas.clipBounds.height() - margin_bottom * 0.2f), paint)
            }
        }
    }

    /**
     * Draws "10" in the large text size, an optional leading minus, then the exponent smaller,
     * raised and to the right; center shifts it left by half the width of "10".
     */
    private fun drawPowerTen(power: Int, xstart: Float, y: Float, minus: Boolean, center: Boolean, canvas: Canvas) {
        var paint = createTextPaint(canvas)
        var tv = TextView(context)
        var bounds = Rect()
        paint.getTextBounds("10", 0, 2, bounds)
        var x = xstart
        if (center) {
            x = x - bounds.width() / 2
        }
        // Lowering the baseline by 0.6 of the text height roughly centres the label on y.
        canvas.drawText("10", x, y + bounds.height() * 0.6f, paint)
        val minusBounds = Rect()
        // The minus is measured even when not drawn, because the exponent offset uses its width.
        paint.getTextBounds("−", 0, 1, minusBounds)
        if (minus) {
            canvas.drawText("−", x - minusBounds.width(), y + bounds.height() * 0.6f, paint)
        }
        // SUPERSCRIPT
        tv.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium);
        paint.textSize = tv.textSize
        paint.typeface = tv.typeface
        canvas.drawText(power.toString(), x + bounds.width() + minusBounds.width() * 0.2f, y - bounds.height() * 0.2f, paint)

    }

    /**
     * Copies the text size and typeface of a TextView styled with the AppCompat Large appearance
     * into a white, left-aligned Paint.
     */
    private fun createTextPaint(canvas: Canvas): Paint {
        var paint = Paint()
        var tv = TextView(context)
        tv.setTextAppearance(context, R.style.TextAppearance_AppCompat_Large);
        paint.color = Color.WHITE
        paint.textSize = tv.textSize
        paint.typeface = tv.typeface
        paint.textAlign = Paint.Align.LEFT
        return paint
    }

    private fun drawTitles(canvas: Canvas): Unit {
        var paint = createTextPaint(canvas)
        // X axis
        canvas.drawText(xtitle, margin_left.toFloat(), margin_top*0.8f, paint)
        // Y axis
        var r1 = RectF(canvas.clipBounds)
        // The y title sits in the right margin near the bottom; onDraw sizes that margin at 1.4
        // times the title's width.
        canvas.drawText(ytitle, r1.width() - margin_right * 0.85f, r1.height() - margin_bottom, paint)
    }

    /**
     * Draws green segments between consecutive points, then a radius-6 dot on each point. An empty
     * xs gives maxx = -1, so both loops are empty.
     */
    private  fun drawData(canvas: Canvas): Unit {
        val paintdot = Paint()
        paintdot.setStyle(Paint.Style.FILL_AND_STROKE)
        paintdot.strokeWidth = 4f
        paintdot.color = Color.GREEN
        val maxx = xs!!.size-1
        for (i in 0..maxx-1) {
            canvas.drawLine(plotToScreenX(xs!![i], canvas.clipBounds),
                plotToScreenY(ys!![i], canvas.clipBounds),
                plotToScreenX(xs!![i+1], canvas.clipBounds),
                plotToScreenY(ys!![i+1], canvas.clipBounds),
                paintdot
            )
        }
        for (i in 0..maxx) {
            canvas.drawCircle(plotToScreenX(xs!![i], canvas.clipBounds),
                plotToScreenY(ys!![i], canvas.clipBounds),
                6f,
                paintdot)

        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        var paint = Paint()
        // Fills the whole clip area black before anything else is drawn.
        val screen = RectF(canvas.clipBounds)
        paint.color = Color.BLACK
        paint.style = Paint.Style.FILL
        canvas.drawRect(screen, paint)
        // calculate margins based on estimation of how much label texts will take
        paint = createTextPaint(canvas)
        // Vertical margins allow 1.2 times a line height padded by 1.5. The left margin fits a
        // sample negative power-of-ten label, and the right margin fits the y title.
        val fontHeight = (paint.descent() - paint.ascent()) * 1.5f
        val ywidth = paint.measureText("−10−3")
        val ywidth1 = paint.measureText(ytitle)
        margin_top = (fontHeight*1.2).toInt()
        margin_bottom = (fontHeight*1.2).toInt()
        margin_left = (ywidth*1.1).toInt()
        margin_right = (ywidth1*1.4).toInt()
        // The margins must be set before drawGrid, because both mappings read them. Drawing in
        // this order puts the data over the grid and the titles on top.
        drawGrid(canvas)
        drawData(canvas)
        drawTitles(canvas)
    }
}
