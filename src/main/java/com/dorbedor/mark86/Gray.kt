/*
 * Grayscale source read per coordinate, with fixed width and height.
 */
package com.dorbedor.mark86

/** 灰度像素源。 */
interface Gray {
    fun gray(x: Int, y: Int): Int
    val w: Int
    val h: Int
}
