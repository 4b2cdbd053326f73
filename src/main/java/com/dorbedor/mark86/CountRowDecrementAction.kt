/*
 * Steps the counter down by one while it is above min, then repaints the field and runs onChange.
 */
package com.dorbedor.mark86

import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class CountRowDecrementAction(
    private val get: () -> Int,
    private val min: Int,
    private val set: (Int) -> Unit,
    private val onChange: () -> Unit,
    private val guard: Ref.BooleanRef,
    private val tv: EditText
) : () -> Unit {
    override fun invoke() {
        // At min nothing happens, not even the repaint or onChange.
        if (get() > min) {
            set(get() - 1)
            MainActivity.countRowPaint(guard, tv, get)
            onChange()
        }
    }
}
