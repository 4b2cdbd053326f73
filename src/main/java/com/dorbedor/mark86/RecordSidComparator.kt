/*
 * Orders records by ascending student sid for sorted listings.
 */
package com.dorbedor.mark86

class RecordSidComparator : Comparator<Record> {
    override fun compare(a: Record, b: Record) = compareValues(a.sid, b.sid)
}
