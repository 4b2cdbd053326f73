/*
 * Orders students by ascending sid for sorting student lists.
 */
package com.dorbedor.mark86

import kotlin.comparisons.compareValues

class StudentSidComparator<T> : Comparator<Student> {
    override fun compare(a: Student, b: Student) = compareValues(a.sid, b.sid)
}
