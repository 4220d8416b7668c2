package com.weldatro.quiz_flags

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Shows one image fitted to the view's width, and no taller than the room that the layout leaves
 * beside the helper views. Pinch zoom scales it (1 to 8 times) about the fingers, and a drag moves
 * the zoomed image. Unzoomed drags and flings, and taps, go to the listener.
 */
class TouchView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    interface Listener {
        /** x, y are in the image's own pixels. */
        fun onTapUp(x: Float, y: Float)
        fun onOutsideTapUp()
        fun onScroll(dx: Float, dy: Float)
        fun onFling(vy: Float)
    }

    private var drawable: Drawable? = null
    private var isborder = false
    private var listener: Listener? = null
    private var sv: ScrollView? = null
    private var rl: LinearLayout? = null
    private var helpers = listOf<TextView?>()

    // Screen point = unzoomed point * zoom + (tx, ty).
    private var zoom = 1.0f
    private var tx = 0.0f
    private var ty = 0.0f

    private val borderpaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.0f
        color = Color.DKGRAY
    }

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            val newzoom = (zoom * d.scaleFactor).coerceIn(1.0f, 8.0f)
            tx = d.focusX - (d.focusX - tx) * newzoom / zoom
            ty = d.focusY - (d.focusY - ty) * newzoom / zoom
            zoom = newzoom
            clamp()
            return true
        }
    })

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val d = drawable
            val r = imagerect()
            val x = (e.x - tx) / zoom
            val y = (e.y - ty) / zoom
            if (d != null && r.contains(x, y))
                listener?.onTapUp((x - r.left) * d.intrinsicWidth / r.width(), (y - r.top) * d.intrinsicHeight / r.height())
            else
                listener?.onOutsideTapUp()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (scaler.isInProgress)
                return true
            if (zoom > 1.0f) {
                tx -= dx
                ty -= dy
                clamp()
            } else
                listener?.onScroll(dx, dy)
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            if (zoom == 1.0f)
                listener?.onFling(vy)
            return true
        }
    })

    /**
     * The image may grow only as tall as rl minus the heights of the visible helper views. sv
     * gets no say over the gestures that start on this view.
     */
    fun setListener(sv: ScrollView, rl: LinearLayout, helperview: TextView, icon: TextView?, other: TextView?, listener: Listener) {
        this.sv = sv
        this.rl = rl
        this.helpers = listOf(helperview, icon, other)
        this.listener = listener
        // rl's new height is known only after a layout that measured this view with the old one.
        rl.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldtop, _, oldbottom ->
            if (bottom - top != oldbottom - oldtop)
                post { requestLayout() }
        }
    }

    fun setImageDrawable(d: Drawable, isreset: Boolean) {
        drawable = d
        if (isreset) {
            zoom = 1.0f
            tx = 0.0f
            ty = 0.0f
        }
        requestLayout()
        invalidate()
    }

    fun setImageBitmap(b: Bitmap, isreset: Boolean) {
        setImageDrawable(BitmapDrawable(resources, b), isreset)
    }

    fun setborder(b: Boolean) {
        isborder = b
        invalidate()
    }

    fun checkOrientation() {
        requestLayout()
    }

    private fun room(): Int {
        val r = rl ?: return 0
        var h = if (r.height > 0) r.height else resources.displayMetrics.heightPixels
        for (v in helpers)
            if (v != null && v.visibility != GONE)
                h -= v.measuredHeight
        return h
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val d = drawable
        var h = 0
        if (d != null) {
            h = w * d.intrinsicHeight / d.intrinsicWidth
            val room = room()
            if (room in 1 until h)
                h = room
        }
        setMeasuredDimension(w, h)
    }

    /** Where the unzoomed image lies: as wide as fits, centred across. */
    private fun imagerect(): RectF {
        val d = drawable ?: return RectF()
        val fit = minOf(width.toFloat() / d.intrinsicWidth, height.toFloat() / d.intrinsicHeight)
        val left = (width - d.intrinsicWidth * fit) / 2
        return RectF(left, 0.0f, left + d.intrinsicWidth * fit, d.intrinsicHeight * fit)
    }

    /** Keeps the zoomed image over the whole view. */
    private fun clamp() {
        tx = tx.coerceIn(width * (1.0f - zoom), 0.0f)
        ty = ty.coerceIn(height * (1.0f - zoom), 0.0f)
        invalidate()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN)
            sv?.requestDisallowInterceptTouchEvent(true)
        scaler.onTouchEvent(e)
        gestures.onTouchEvent(e)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val d = drawable ?: return
        val r = imagerect()
        canvas.save()
        canvas.translate(tx, ty)
        canvas.scale(zoom, zoom)
        d.setBounds(r.left.toInt(), r.top.toInt(), r.right.toInt(), r.bottom.toInt())
        d.draw(canvas)
        if (isborder)
            canvas.drawRect(r, borderpaint)
        canvas.restore()
    }
}
