/*
 * Class record with its roster; label formats grade and number only when grade is positive.
 */
package com.dorbedor.mark86

/** 班级：名册挂在班级下；有年级时展示名由 grade/no 生成 */
class Klass(
    val id: Long,
    var name: String,
    val roster: MutableList<Student> = mutableListOf(),
    var grade: Int = 0, var no: String = "",
    var updated: Long = 0,
    var rosterUpdated: Long = 0,
    var rosterCleared: Boolean = false,   // 已清名册
    var rebuilt: Boolean = false,
) {
    fun label(): String {
        if (grade <= 0) return name
        // For example, no "03" yields 3, while "000" or an empty string yields 0.
        val n = no.trimStart('0').ifEmpty { "0" }
        return "${grade}级($n)班"
    }
}
