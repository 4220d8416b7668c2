package com.weldatro.quiz_flags

import android.view.View

import kotlin.Unit

/**
 * Adapts a Kotlin function to View.OnClickListener, ignoring the clicked view.
 */
class ViewClickListener(private val f: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        f.invoke();
    }
}
