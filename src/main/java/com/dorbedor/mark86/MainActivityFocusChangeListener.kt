/*
 * Forwards focus changes on a numeric EditText to MainActivity.handleFocusChange, passing along
 * the field's getter, setter, bounds, shared guard flag and change callback unchanged.
 */
package com.dorbedor.mark86

import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

class MainActivityFocusChangeListener(val text: EditText, val get: () -> Double, val set: (Double) -> Unit, val min: Double, val max: Double, val guard: Ref.BooleanRef, val activity: MainActivity, val onChange: () -> Unit) :
    View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, focused: Boolean) = MainActivity.handleFocusChange(text, get, set, min, max, guard, activity, onChange, v, focused)
}
