package com.weldatro.quiz_flags

import android.app.Activity
import android.os.Bundle

/**
 * Shows the image named by the "image" extra, to be pinch-zoomed.
 */
class Zoomimage : Activity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)

        setContentView(R.layout.zoomimage)

        val resid = rrawlookup(intent.getStringExtra("image")!!)
        if (resid != 0)
            findViewById<TouchView>(R.id.zoomimage_maintouch).setImageDrawable(getResources().getDrawable(resid), true)

        setviewclick(this, R.id.zoomimage_exit, { finish() })
    }
}
