/*
 * A mutable holder that a caller passes in to be filled; toString shows only the number.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep

/** The colour mode (an EnFilter ordinal) that LibHelper.imageGetColorModeAktPage writes. */
@Keep
class ColorMode {
    @JvmField var mColorMode: Int = 0

    override fun toString(): String = mColorMode.toString()
}
