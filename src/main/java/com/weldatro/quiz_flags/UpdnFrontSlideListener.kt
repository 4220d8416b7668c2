/*
 * Finishes a vertical slide. It hides the outgoing panel, clears its vertical offset, runs the
 * callback, shows the front panel and starts the follow-up animator.
 */
package com.weldatro.quiz_flags

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import android.widget.LinearLayout

class UpdnFrontSlideListener(private val back: LinearLayout, private val cb: () -> Unit, private val front: LinearLayout, private val oa2: ObjectAnimator) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation);
        back.visibility = View.GONE;
        back.translationY = 0.0f;
        // This runs while both panels are hidden and before oa2 starts, so the callback's changes
        // are in place before the front shows.
        cb.invoke();
        front.visibility = View.VISIBLE;
        oa2.start();
    }
}
