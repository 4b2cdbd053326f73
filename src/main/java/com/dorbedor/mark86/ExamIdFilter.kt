/*
 * Predicate that keeps exams whose id equals the captured exam's id.
 */
package com.dorbedor.mark86

internal class ExamIdFilter(private val exam: Exam) : (Exam) -> Boolean {
    override fun invoke(it: Exam) = it.id == exam.id
}
