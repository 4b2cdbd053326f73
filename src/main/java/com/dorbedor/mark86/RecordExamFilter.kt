/*
 * Predicate that keeps records whose examId equals this exam's id.
 */
package com.dorbedor.mark86

internal class RecordExamFilter(private val exam: Exam) : (Record) -> Boolean {
    override fun invoke(it: Record) = it.examId == exam.id
}
