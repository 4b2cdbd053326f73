/*
 * Measures the preview surface as the largest box with the set width-to-height ratio that fits the
 * offered size: 1080×1920 with aspect 0.75 becomes 1080×1440. Setting a new positive ratio
 * requests a fresh layout.
 */
package com.dorbedor.mark86

import android.content.Context
import android.view.SurfaceView
import android.view.View

/** 相机预览：按转正后的画面宽高比在可用区域内取最大尺寸。 */
class PreviewSurfaceView(ctx: Context) : SurfaceView(ctx) {
    private var aspect = 0f   // 宽 / 高；0 表示还不知道

    fun setPreviewAspect(a: Float) {
        if (a > 0f && a != aspect) { aspect = a; requestLayout() }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = View.MeasureSpec.getSize(widthMeasureSpec)
        val h = View.MeasureSpec.getSize(heightMeasureSpec)
        if (aspect <= 0f || w == 0 || h == 0) { setMeasuredDimension(w, h); return }
        // 先按宽铺满，高超出则按高铺满
        if (w / aspect <= h) setMeasuredDimension(w, (w / aspect).toInt())
        else setMeasuredDimension((h * aspect).toInt(), h)
    }
}
