/*
 * The single error sink, tagging every line with TAG for logcat.
 */
package de.dalrerex.sdk.ui

import android.util.Log

object Logger {

    private const val TAG = "DalrerexSDK"

    /**
     * Always returns false, so a failed step can end with `return Logger.error(...)`.
     */
    fun error(msg: String): Boolean {
        Log.e(TAG, msg)
        return false
    }
}
