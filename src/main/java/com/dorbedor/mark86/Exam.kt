package com.dorbedor.mark86

/** 一次考试：subject 科目、grade 年级、kind 考试类型、date 考试日期。 */
class Exam(
    val id: Long,
    val classId: Long,
    var name: String,
    var layoutText: String,
    var subject: String = "",
    var grade: String = "",
    var kind: String = "",
    var date: String = "",
    var updated: Long = 0,
    var contentUpdated: Long = 0,
    var rebuilt: Boolean = false,
)
