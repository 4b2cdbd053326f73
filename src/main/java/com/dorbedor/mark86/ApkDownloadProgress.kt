/*
 * Download progress callback that shows the percentage in the dialog.
 */
package com.dorbedor.mark86

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class ApkDownloadProgress(private val activity: MainActivity, private val alive: Ref.BooleanRef, private val dialog: AlertDialog) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        activity.runOnUiThread {
            // Runs on the UI thread and is skipped once alive is cleared.
            if (alive.element) dialog.setMessage("$percent%")
        }
    }
}
