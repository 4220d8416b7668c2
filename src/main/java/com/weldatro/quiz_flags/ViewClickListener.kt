/*
 * Adapts a no-argument function to View.OnClickListener. Each click runs it, and the clicked view
 * is ignored.
 */
package com.weldatro.quiz_flags

import android.view.View

class ViewClickListener(private val f: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        f.invoke();
    }
}
