/*
 * Rotates grayscale frames by quarter turns and tries each turn on OmrEngine until one yields
 * answers. rotPx maps each output pixel back to its source pixel, and recognizeAny builds the
 * source pixel array only if the unrotated frame fails.
 */
package com.dorbedor.mark86

/** 画面方向：相机亮度图按显示旋转转正；相册图四个方向都试一遍。 */
internal object Orient {
    /** 把 w×h 的亮度图顺时针转 deg（0/90/180/270）度。 */
    fun rotPx(src: IntArray, w: Int, h: Int, deg: Int): GrayFrame = when ((deg % 360 + 360) % 360) {
        // The output is h wide and w tall, and output pixel (x, y) reads source row h−1−x, column
        // y.
        90 -> GrayFrame(h, w, IntArray(w * h) { val x = it % h; val y = it / h; src[(h - 1 - x) * w + y] })
        180 -> GrayFrame(w, h, IntArray(w * h) { src[w * h - 1 - it] })
        270 -> GrayFrame(h, w, IntArray(w * h) { val x = it % h; val y = it / h; src[x * w + (w - 1 - y)] })
        else -> GrayFrame(w, h, src)
    }

    /** 按 0/90/180/270 度依次识别，返回第一个读出作答的结果和它所用的图；都读不出时返回原图的结果。 */
    fun recognizeAny(g: GrayFrame, sheet: AnswerSheet): Pair<OmrResult, GrayFrame> {
        val px by lazy { IntArray(g.w * g.h) { g.gray(it % g.w, it / g.w) } }   // 原图读不出时才取像素去转
        var first: Pair<OmrResult, GrayFrame>? = null
        for (deg in intArrayOf(0, 90, 180, 270)) {
            val f = if (deg == 0) g else rotPx(px, g.w, g.h, deg)
            val r = OmrEngine.recognize(f, sheet)
            if (r.answers.isNotEmpty()) return r to f
            if (first == null) first = r to f
        }
        return first!!
    }
}
