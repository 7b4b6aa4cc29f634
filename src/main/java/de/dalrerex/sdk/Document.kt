/*
 * Thin Kotlin view of the native page count.
 */
package de.dalrerex.sdk

import de.dalrerex.sdk.ui.LibHelper

/** The scanned document: the native library's page stack. */
object Document {

    fun pageCount(): Int = LibHelper.imageNPages()
}
