package com.weldatro.quiz_flags

import android.app.Activity
import android.graphics.Paint
import android.text.SpannableString
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayOutputStream

fun setvisibility(a: Activity, id: Int, isvisible: Boolean) {
    a.findViewById<View>(id).setVisibility(if (isvisible) View.VISIBLE else View.GONE)
}

fun settvtext(a: Activity, id: Int, s: String) {
    a.findViewById<TextView>(id).setText(s)
}

fun settvss(a: Activity, id: Int, ss: SpannableString) {
    a.findViewById<TextView>(id).setText(ss, TextView.BufferType.SPANNABLE)
}

fun setviewclick(a: Activity, id: Int, f: () -> Unit) {
    a.findViewById<View>(id).setOnClickListener(ViewClickListener(f))
}

/**
 * Shows the resource of the given name. A name that rrawlookup does not know leaves the view as
 * it is.
 */
fun setivimage(a: Activity, id: Int, name: String) {
    val resid = rrawlookup(name)
    if (resid != 0) a.findViewById<ImageView>(id).setImageResource(resid)
}

/**
 * Shows the resource of the given id. An id of 0 clears the image.
 */
fun setivimage2(a: Activity, id: Int, resid: Int) {
    val iv = a.findViewById<ImageView>(id)
    if (resid == 0) iv.setImageDrawable(null) else iv.setImageResource(resid)
}

/**
 * color is an ARGB value when iscolor is true, and a resource id otherwise.
 */
fun setbackground(a: Activity, id: Int, color: Int, iscolor: Boolean) {
    val v = a.findViewById<View>(id)
    if (iscolor) v.setBackgroundColor(color) else v.setBackgroundResource(color)
}

private fun setpaintflag(a: Activity, id: Int, flag: Int, ison: Boolean) {
    val tv = a.findViewById<TextView>(id)
    tv.setPaintFlags(if (ison) tv.getPaintFlags() or flag else tv.getPaintFlags() and flag.inv())
}

fun underline_settvtext(a: Activity, id: Int, ison: Boolean) {
    setpaintflag(a, id, Paint.UNDERLINE_TEXT_FLAG, ison)
}

fun strikethrough_settvtext(a: Activity, id: Int, ison: Boolean) {
    setpaintflag(a, id, Paint.STRIKE_THRU_TEXT_FLAG, ison)
}

/**
 * Turns each %XX sequence into its byte and reads the bytes as UTF-8, so "C%C3%B4te" gives
 * "Côte". Anything else, a stray "%" included, is kept as it is.
 */
fun percentdecode(s: String): String {
    val out = ByteArrayOutputStream()
    var i = 0
    while (i < s.length) {
        val c = s[i]
        val hex = if (c == '%' && i + 2 < s.length) s.substring(i + 1, i + 3).toIntOrNull(16) else null
        if (hex != null) {
            out.write(hex)
            i += 3
        } else {
            out.write(c.toString().toByteArray(Charsets.UTF_8))
            i++
        }
    }
    return out.toString("UTF-8")
}
