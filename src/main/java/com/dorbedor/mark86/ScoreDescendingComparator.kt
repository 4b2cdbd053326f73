/*
 * Orders records by score, highest first, by swapping the arguments to compareValues.
 */
package com.dorbedor.mark86

class ScoreDescendingComparator : Comparator<Record> {
    override fun compare(a: Record, b: Record) = compareValues(b.score, a.score)
}
