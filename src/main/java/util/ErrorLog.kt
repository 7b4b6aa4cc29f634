/*
 * Adds an exception to a message prefix and logs the result.
 */
package util

import de.dalrerex.sdk.ui.Logger

object ErrorLog {

    /**
     * Appends the exception and its stack trace to the caller's prefix and logs the whole text.
     */
    fun logError(e: Exception, message: StringBuilder, logger: Logger) {
        // The caller's StringBuilder keeps the appended text afterwards; Logger.error's false
        // result is dropped.
        message.append(e).append('\n').append(e.stackTraceToString())
        logger.error(message.toString())
    }
}
