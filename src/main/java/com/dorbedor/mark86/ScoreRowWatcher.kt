/*
 * Saves decimal input while typing: a value that parses and is at least min is capped at max,
 * stored, and then onChange runs.
 */
package com.dorbedor.mark86

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class ScoreRowWatcher internal constructor(private val guard: Ref.BooleanRef, private val min: Double, private val set: (Double) -> Unit, private val max: Double, private val onChange: () -> Unit) :
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) = Unit
    override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        // 边输边存，低于 min 的中间值先不处理；guard 置位时跳过
        if (guard.element) return
        val v = s?.toString()?.trim()?.toDoubleOrNull() ?: return
        // With min 0 and max 5, "-1" or "abc" is ignored, and "7.5" stores 5.0.
        if (v < min) return
        set(minOf(max, v))
        onChange()
    }
}
