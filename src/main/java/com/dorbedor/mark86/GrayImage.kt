/*
 * Copies the bitmap's ARGB pixels once in init, then converts each one to luminance per call.
 */
package com.dorbedor.mark86

import android.graphics.Bitmap

/** Bitmap 的灰度视图 */
internal class GrayImage(val bmp: Bitmap) : Gray {
    override val w = bmp.width
    override val h = bmp.height
    val px = IntArray(w * h)

    init {
        bmp.getPixels(px, 0, w, 0, 0, w, h)
    }

    override fun gray(x: Int, y: Int): Int {
        if (x < 0 || y < 0 || x >= w || y >= h) return 255
        val c = px[y * w + x]
        // Integer weights 299/587/114 applied to R, G and B; pure red gives 76.
        return ((c shr 16 and 0xff) * 299 + (c shr 8 and 0xff) * 587 + (c and 0xff) * 114) / 1000
    }
}
