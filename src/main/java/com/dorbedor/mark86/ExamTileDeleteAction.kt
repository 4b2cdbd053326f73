/*
 * Wraps onDelete as a no-argument action that calls it unchanged.
 */
package com.dorbedor.mark86

internal class ExamTileDeleteAction(private val onDelete: () -> Unit) : () -> Unit {
    override fun invoke() {
        onDelete()
    }
}
