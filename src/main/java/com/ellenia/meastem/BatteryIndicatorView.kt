/*
 * Draws a horizontal battery bar: a gray background, a fill whose width scales linearly with the
 * reading between 10.5 and 13.3 and whose color depends on the level, and a black border. setValue
 * stores the reading and invalidates the view so onDraw repaints it. The starting value of -1
 * draws no fill.
 */
package com.ellenia.meastem

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class BatteryIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private var value = -1F

    fun setValue(v: Float) {
        value = v
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // One Paint is reused for all three rectangles, so its style and color are set again
        // before each draw.
        val p = Paint()

        var rect = RectF(canvas.clipBounds)
        p.style = Paint.Style.FILL
        p.color = Color.GRAY
        canvas.drawRect(rect, p)

        // draw indicator
        if (value > 0) {
            rect = RectF(canvas.clipBounds)
            // 10.5 gives zero width and 13.3 gives full width. For example, 11.9 gives (11.9 -
            // 10.5) / 2.8 = 0.5 of the width.
            rect.right = rect.left + rect.width() * (value - 10.5F) / (13.3F - 10.5F)
            // Below 11 is red, 11 up to 12 is yellow, and 12 and above is green.
            if (value < 11) p.color = Color.RED
            else if (value < 12) p.color = Color.YELLOW
            else p.color = Color.GREEN
            p.style = Paint.Style.FILL
            canvas.drawRect(rect, p)
        }


        // draw border
        rect = RectF(canvas.clipBounds)
        p.style = Paint.Style.STROKE
        p.color = Color.BLACK
        canvas.drawRect(rect, p)
    }
}
