package com.weldatro.quiz_flags

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.InputStream

/**
 * The shape that counts as a hit on the card's image: the mask image's non-transparent pixels.
 */
class Touchmask {

    /** True while a loaded mask applies. Card clears it before each card. */
    var isactive = false

    private var mask: Bitmap? = null

    fun tryload(stream: InputStream?) {
        mask = stream?.use { BitmapFactory.decodeStream(it) }
        isactive = (mask != null)
    }

    /** x, y are in the image's pixels. */
    fun isin(x: Float, y: Float): Boolean {
        val m = mask ?: return false
        if (!isactive)
            return false
        val ix = x.toInt()
        val iy = y.toInt()
        if (ix < 0 || iy < 0 || ix >= m.width || iy >= m.height)
            return false
        return Color.alpha(m.getPixel(ix, iy)) != 0
    }
}
