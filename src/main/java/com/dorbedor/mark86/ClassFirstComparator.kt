/*
 * Ranks the exam's class as 0 and others as 1, so the other classes tie.
 */
package com.dorbedor.mark86

// 复制考试时，本场考试所在的班排在最前面
class ClassFirstComparator(private val exam: Exam) : Comparator<Klass> {
    override fun compare(a: Klass, b: Klass) = compareValues(if (a.id == exam.classId) 0 else 1, if (b.id == exam.classId) 0 else 1)
}
