/*
 * When the animation it is attached to ends, hides the TextView as GONE so it no longer takes
 * layout space, then runs the callback.
 */
package com.weldatro.quiz_flags

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.TextView

class AnswerAnimationHideListener(private val tv: TextView, private val cb: () -> Unit) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation);
        tv.visibility = View.GONE;
        cb.invoke();
    }
}
