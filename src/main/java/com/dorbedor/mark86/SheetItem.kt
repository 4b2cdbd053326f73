package com.dorbedor.mark86

/**
 * 答题卡上的一道题。
 */
class SheetItem(
    val no: Int,           // 题号
    val type: String,      // 题型，如 "single" / "multi"
    val options: Int,      // 选项数
    val score: Double,     // 该题分值
    /** 标准答案（如 "AB"）；空串表示没有标准答案。 */
    val answers: String,
    /** 知识点标签；可为空。 */
    val kp: String = "",
    /** 多选题判分模式，默认 "all"。 */
    val multiRule: String = "all",
    /** 多选题的固定分值，默认 0。 */
    val multiFixed: Double = 0.0
) {
    /** 单选题和多选题算客观题 */
    val isObj: Boolean get() = type == "single" || type == "multi"
}
