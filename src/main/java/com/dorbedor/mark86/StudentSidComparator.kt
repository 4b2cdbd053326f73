/*
 * Orders students by ascending sid for sorting student lists.
 */
package com.dorbedor.mark86

class StudentSidComparator : Comparator<Student> {
    override fun compare(a: Student, b: Student) = compareValues(a.sid, b.sid)
}
