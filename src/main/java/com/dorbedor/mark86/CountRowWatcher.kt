/*
 * Saves integer input while typing: a value that parses and is at least min is capped at max,
 * stored, and then onChange runs.
 */
package com.dorbedor.mark86

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class CountRowWatcher internal constructor(private val guard: Ref.BooleanRef, private val min: Int, private val set: (Int) -> Unit, private val max: Int, private val onChange: () -> Unit) :
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) = Unit
    override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        // 边输边存，低于 min 的中间值先不处理；guard 置位时跳过
        if (guard.element) return
        val v = s?.toString()?.trim()?.toIntOrNull() ?: return
        // With min 1 and max 100, blank text or "0" is ignored, and "250" stores 100.
        if (v < min) return
        set(minOf(max, v))
        onChange()
    }
}
