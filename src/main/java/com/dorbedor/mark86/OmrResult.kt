package com.dorbedor.mark86

/**
 * 一次识别的结果：学号、每题作答（-=空白 / X=多涂）、提示信息；
 * corners 为答题卡框在图像上的四角（左上、右上、右下、左下），没找到为 null。
 */
class OmrResult(
    val studentNo: String,
    val answers: List<String>,
    val notes: List<String>,
    val debug: String = "",
    val corners: List<DoubleArray>? = null,
    val choiceFills: Map<Int, Map<String, Double>> = emptyMap(),
) {
    /** 找到的四角，供遮罩画框。 */
    val quad: List<DoubleArray>? get() = corners
}
