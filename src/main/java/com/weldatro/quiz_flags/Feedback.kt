package com.weldatro.quiz_flags

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Its link opens the app's page in the app store, where the user can leave feedback.
 */
class Feedback : Activity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)

        setContentView(R.layout.feedback)

        underline_settvtext(this, R.id.feedback_link, true)
        setviewclick(this, R.id.feedback_link, this::click_link)
        setviewclick(this, R.id.feedback_exit, { finish() })
    }

    private fun click_link() {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(i)
    }
}
