/*
 * Steps the counter up by one while it is below max, then repaints the field and runs onChange.
 */
package com.dorbedor.mark86

import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class CountRowIncrementAction(
    private val get: () -> Int,
    private val max: Int,
    private val set: (Int) -> Unit,
    private val onChange: () -> Unit,
    private val guard: Ref.BooleanRef,
    private val tv: EditText
) : () -> Unit {
    override fun invoke() {
        // At max nothing happens, not even the repaint or onChange.
        if (get() < max) {
            set(get() + 1)
            MainActivity.countRowPaint(guard, tv, get)
            onChange()
        }
    }
}
