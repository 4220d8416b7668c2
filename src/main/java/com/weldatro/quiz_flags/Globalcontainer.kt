package com.weldatro.quiz_flags

import android.app.Application

/**
 * The application object, named in the manifest. Every screen gets the one Globals from here; its
 * context is this application and its setup() runs once, on the first fetch.
 */
class Globalcontainer : Application() {
    private val globals: Globals by lazy {
        val g = Globals()
        g.context = this
        g.setup()
        g
    }

    fun fetchglobals() : Globals {
        return globals
    }
}
