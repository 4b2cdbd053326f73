package com.dorbedor.mark86

/** 一道选择题的几何：题号、题型、选项数、题列起点 (gx, gy) 与各选项格中心。 */
class QGeom(val no: Int, val type: String, val options: Int, val gx: Double, val gy: Double, val opts: List<QOpt>)

/** 一个选项格：字母与中心坐标。 */
class QOpt(val letter: String, val cx: Double, val cy: Double)
