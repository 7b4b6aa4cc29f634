/*
 * Shows a non-cancelable error dialog on the UI thread and lets a coroutine suspend until the user
 * confirms it. showError logs the message, posts showErrorDialog to the activity found behind the
 * context, then polls a shared Ref.BooleanRef every 100 ms. The OK handler onOkClicked or a failed
 * show sets that flag, which ends the wait.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.delay

import kotlin.jvm.internal.Ref

import util.ErrorLog
import util.findActivity

object ErrorDialogHandler {

    /**
     * Setting the shared flag is the only signal that releases the polling loop in showError once
     * the dialog is shown.
     */
    fun onOkClicked(dismissFlag: Ref.BooleanRef, di: DialogInterface, i: Int) {
        dismissFlag.element = true
    }

    private fun showErrorDialog(context: Context, error: String?, dismissFlag: Ref.BooleanRef) {
        val activity = context.findActivity()!!

        val alertDialog = MaterialAlertDialogBuilder(activity, R.style.AlertDialogTheme)
            .setTitle(context.getString(de.dalrerex.sdk.R.string.error))
            .setMessage(error)
            .setPositiveButton(context.getString(de.dalrerex.sdk.R.string.ok)) { di, i ->
                onOkClicked(dismissFlag, di, i)
            }
            .setCancelable(false)
            .create()

        // If show throws, the flag is still set, so the waiting coroutine stops instead of polling
        // forever.
        try {
            alertDialog.show()
        } catch (e: Exception) {
            ErrorLog.logError(e, StringBuilder("AlertHandler showError exception: "), Logger)
            dismissFlag.element = true
        }

        val colors = ActivityDalrerex.scannerConfiguration.colorConfig

        // The button is looked up after show, and the null-tolerant call skips tinting when no
        // button is returned.
        colors.colorPrimary?.let {
            val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button?.setTextColor(ContextUtils.resolveColor(context, it))
        }
    }

    suspend fun showError(context: Context?, error: String, fallbackError: String?): Boolean {
        // An empty error falls back to fallbackError: "" with "Timeout" logs "Timeout", and a null
        // result logs nothing.
        val message = error.ifEmpty {
            fallbackError
        }
        message?.let { Logger.error(it) }

        // Without a context no dialog can be shown, so it returns at once without waiting.
        if (context == null) {
            Logger.error("AlertHandler showError context is null")
            return false
        }

        val dismissFlag = Ref.BooleanRef()

        // Activity hinter dem Context suchen (ggf. ueber ContextWrapper). If the chain has no
        // Activity, the assertion throws.
        context.findActivity()!!.runOnUiThread {
            showErrorDialog(context, fallbackError, dismissFlag)
        }

        // Each delay suspends instead of blocking, so the UI thread stays free to run the dialog
        // and its click handler.
        while (dismissFlag.element == false) {
            delay(100)
        }

        // The result is false on both return paths.
        return false
    }
}
