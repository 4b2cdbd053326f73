package com.dorbedor.mark86

/**
 * 学号格的几何参数：列数 digits、起点 sx0、各列中心 x 坐标 cxs、顶部位置 top。
 */
class SidGeom(val digits: Int, val sx0: Double, val cxs: List<Double>, val top: Double)
