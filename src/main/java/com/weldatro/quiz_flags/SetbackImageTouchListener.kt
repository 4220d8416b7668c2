/*
 * Forwards drag and fling gestures from a TouchView to a ScrollView. Taps inside and outside are
 * ignored.
 */
package com.weldatro.quiz_flags

import android.widget.ScrollView

class SetbackImageTouchListener(private val sv: ScrollView) : TouchView.Listener {
    override fun onTapUp(x: Float, y: Float) {

    }

    override fun onOutsideTapUp() {

    }

    override fun onScroll(dx: Float, dy: Float) {
        // Drag distances are truncated to whole pixels, so a fraction such as 0.7 becomes 0.
        sv.smoothScrollBy(dx.toInt(), dy.toInt());
    }

    override fun onFling(vy: Float) {
        // The velocity is negated before it is passed on, which reverses its sign relative to what
        // TouchView reports.
        sv.fling(-vy.toInt());
    }
}
