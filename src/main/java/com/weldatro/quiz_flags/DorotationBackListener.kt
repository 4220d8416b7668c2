/*
 * When the back panel's animation ends, swaps back to the front panel. It hides the back, redraws
 * the card's hints, shows the front and starts the follow-up animator.
 */
package com.weldatro.quiz_flags

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import android.widget.LinearLayout

class DorotationBackListener(private val back: LinearLayout, private val card: Card, private val front: LinearLayout, private val oa2: ObjectAnimator) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation);
        back.visibility = View.GONE;
        // Restores full width, whatever scale the animation left, so the hidden panel looks right
        // when shown again.
        back.scaleX = 1.0f;
        card.hints_redraw();
        front.visibility = View.VISIBLE;
        oa2.start();
    }
}
