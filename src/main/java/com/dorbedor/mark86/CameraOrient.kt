/*
 * Computes the preview rotation from sensor orientation and display rotation, mirrored for front
 * cameras, and the aspect ratio that rotation implies.
 */
package com.dorbedor.mark86

/**
 * 取景旋转参数的可单测纯函数。
 */
object CameraOrient {
    fun displayDegrees(sensorOrientation: Int, displayRotation: Int, front: Boolean): Int {
        // Example: sensor 90, rotation 1 gives 0; front sensor 270, rotation 0 gives 270, mirrored
        // to 90.
        val degrees = when (displayRotation) {                    // Surface.ROTATION_*
            1 -> 90; 2 -> 180; 3 -> 270; else -> 0
        }
        // A front camera faces the user, so the display rotation adds to its sensor angle before
        // the mirror; a back camera subtracts it.
        val ang = if (front) (sensorOrientation + degrees) % 360 else (sensorOrientation - degrees + 360) % 360
        return if (front) (360 - ang) % 360 else ang
    }

    /** 按旋转角给出取景宽高比（旋转 90/270 度时宽高互换） */
    fun previewAspect(previewWidth: Int, previewHeight: Int, rotateDeg: Int): Float =
        if (rotateDeg % 180 == 0) previewWidth.toFloat() / previewHeight
        else previewHeight.toFloat() / previewWidth
}
