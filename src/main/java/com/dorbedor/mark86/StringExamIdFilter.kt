/*
 * Matches strings whose text before the first '|' parses to this exam's id.
 */
package com.dorbedor.mark86

internal class StringExamIdFilter(private val exam: Exam) : (String) -> Boolean {
    override fun invoke(it: String) = it.substringBefore('|').toLongOrNull()?.let { examId -> examId == exam.id } ?: false
}
