/*
 * Serves gray values straight from a row-major buffer indexed y*w+x, with no conversion.
 */
package com.dorbedor.mark86

/** 由帧缓冲构建的只读灰度视图：源外视为白 */
internal class GrayFrame(override val w: Int, override val h: Int, private val px: IntArray) : Gray {
    override fun gray(x: Int, y: Int) =
        if (x < 0 || y < 0 || x >= w || y >= h) 255 else px[y * w + x]
}
