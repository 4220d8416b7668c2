/*
 * Chains animations: when the watched animation ends, it starts the second ObjectAnimator, so the
 * two play one after the other.
 */
package com.weldatro.quiz_flags

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator

class AnswerAnimationRestartListener(private val oa2: ObjectAnimator) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation);
        oa2.start();
    }
}
