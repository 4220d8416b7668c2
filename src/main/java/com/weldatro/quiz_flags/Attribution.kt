/*
 * Shows the credits screen: the whole raw attribution resource as one text, and an exit button
 * that finishes the activity.
 */
package com.weldatro.quiz_flags

import android.app.Activity
import android.os.Bundle

/**
 * Shows the credits text of res/raw/attribution.
 */
class Attribution : Activity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)

        setContentView(R.layout.attribution)

        // Reads the resource as UTF-8 in one go; use closes the stream even when reading fails.
        val text = getResources().openRawResource(R.raw.attribution).bufferedReader().use { it.readText() }
        settvtext(this, R.id.attribution_text, text)
        setviewclick(this, R.id.attribution_exit, { finish() })
    }
}
