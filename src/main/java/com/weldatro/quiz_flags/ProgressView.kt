package com.weldatro.quiz_flags

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

/**
 * One line: five stars for the streak (filled up to the number right in a row), the progress bar,
 * and the score at the right. A debug string, when set, is written over the bar.
 */
class ProgressView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private var progress = 0
    private var score = -1
    private var inarow = 0
    private var star: Drawable? = null
    private var starline: Drawable? = null
    private var debugstring: String? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** 0..100 */
    fun setprogress(p: Int) {
        progress = p
        invalidate()
    }

    /** A percentage, or -1 before anything is scored. */
    fun setscore(s: Int) {
        score = s
        invalidate()
    }

    fun setinarow(n: Int) {
        inarow = n
        invalidate()
    }

    fun setstars(filled: Drawable, outline: Drawable) {
        star = filled
        starline = outline
        invalidate()
    }

    fun setdebugstring(s: String?) {
        debugstring = s
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val h = height
        for (i in 0..4) {
            val d = (if (i < inarow) star else starline) ?: continue
            d.setBounds(i * h, 0, (i + 1) * h, h)
            d.draw(canvas)
        }

        paint.textSize = h * 0.7f
        val baseline = h * 0.75f
        val left = 5.5f * h
        val right = width - paint.measureText("100%") - h * 0.5f

        paint.color = Color.LTGRAY
        canvas.drawRect(left, h * 0.3f, right, h * 0.7f, paint)
        paint.color = 0xFF44CC44.toInt()
        canvas.drawRect(left, h * 0.3f, left + (right - left) * progress / 100, h * 0.7f, paint)

        paint.color = Color.BLACK
        if (score >= 0) {
            val s = score.toString() + "%"
            canvas.drawText(s, width - paint.measureText(s), baseline, paint)
        }

        val ds = debugstring
        if (ds != null)
            canvas.drawText(ds, left, baseline, paint)
    }
}
