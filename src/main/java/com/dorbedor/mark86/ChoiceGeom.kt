/*
 * Holds one sheet's pixel geometry, shared by CardRender drawing and ChoiceCard.layoutJson.
 */
package com.dorbedor.mark86

class ChoiceGeom(
    val w: Int, val h: Int,
    val x0: Double, val y0: Double, val x1: Double, val y1: Double,
    val markers: List<DoubleArray>,
    val qs: List<QGeom>,
    val sid: SidGeom?,
    val rowH: Double,      // 列内行距（动态拉伸用于铺满页面；最少 == ROW_H0）
    val innerTop: Double,  // 答题区顶边（题号第一行起点）
)
