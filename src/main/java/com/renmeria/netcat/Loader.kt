/*
 * Keeps at most one Dialog holding a spinner in a shared field. showLoader does nothing while that
 * dialog is still showing. hideLoader dismisses it and forgets it, so the next show builds a new
 * one.
 */
package com.renmeria.netcat

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar

/**
 * A modal progress indicator over the activity; only one shows at a time.
 */
object Loader {
    @Volatile
    private var dialog: Dialog? = null

    fun showLoader(activity: Activity) {
        if (isVisible()) {
            return
        }
        dialog = Dialog(activity).apply {
            setContentView(ProgressBar(activity))
            // Back cannot dismiss it, so only hideLoader closes it.
            setCancelable(false)
            show()
        }
    }

    fun hideLoader(activity: Activity) {
        dialog?.dismiss()
        dialog = null
    }

    fun isVisible(): Boolean = dialog?.isShowing == true
}
