/*
 * Orders records by score, highest first, by swapping the arguments to compareValues.
 */
package com.dorbedor.mark86

import kotlin.comparisons.compareValues

class ScoreDescendingComparator<T> : Comparator<Record> {
    override fun compare(a: Record, b: Record) = compareValues<Double>(b.score, a.score)
}
