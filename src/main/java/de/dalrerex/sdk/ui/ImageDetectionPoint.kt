/*
 * A mutable pixel corner; a fresh one sits at the origin.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep

/** A corner that the native library writes. */
@Keep
class ImageDetectionPoint {
    @JvmField var x: Int = 0
    @JvmField var y: Int = 0
}
