/*
 * Orders students by ascending sid for report listings.
 */
package com.dorbedor.mark86

class ReportStudentSidComparator : Comparator<Student> {
    override fun compare(a: Student, b: Student) = compareValues(a.sid, b.sid)
}
