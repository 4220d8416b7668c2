/*
 * When the front panel's animation ends, swaps to the back panel. It hides the front, resets its
 * scale, shows the back and starts the follow-up animator.
 */
package com.weldatro.quiz_flags

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import android.widget.LinearLayout

class DorotationFrontListener(private val front: LinearLayout, private val back: LinearLayout, private val oa2: ObjectAnimator) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation);
        front.visibility = View.GONE;
        // Restores full width so the front looks normal the next time it is made visible.
        front.scaleX = 1.0f;
        back.visibility = View.VISIBLE;
        oa2.start();
    }
}
