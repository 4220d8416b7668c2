/*
 * When the attached animation ends, hides the TextView as GONE, then runs the callback. The
 * callback therefore sees the view already hidden.
 */
package com.weldatro.quiz_flags

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.TextView

class GoodAnimationHideListener(private val tv: TextView, private val cb: () -> Unit) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation);
        tv.visibility = View.GONE;
        cb.invoke();
    }
}
