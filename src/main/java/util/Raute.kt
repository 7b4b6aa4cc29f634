/*
 * A mutable set of corners shared between detection and cut code; its points are changed in place,
 * and refresh and the copy constructor are the ways to keep earlier values.
 */
package util

import android.util.Size

import de.dalrerex.sdk.ui.ImageDetectionPoint

/**
 * A detected quadrilateral: four corners, top-left, top-right, bottom-right, bottom-left. All
 * corners at 0 means nothing was detected. When limits are set, scale keeps the corners inside
 * them.
 */
class Raute() {

    var points = Array(4) { ImageDetectionPoint() }
    var limits: Size? = null

    /** A deep copy: clearing the original leaves the copy's corners as they are. */
    constructor(raute: Raute) : this() {
        for (i in points.indices) {
            points[i].x = raute.points[i].x
            points[i].y = raute.points[i].y
        }
        // Size is immutable, so sharing the same object is enough.
        limits = raute.limits
    }

    val isEmpty: Boolean
        get() = points.all { it.x == 0 && it.y == 0 }

    fun clear() {
        for (p in points) {
            p.x = 0
            p.y = 0
        }
    }

    /** Replaces the corners with new points, so references to the old ones keep their values. */
    fun refresh() {
        points = Array(4) { ImageDetectionPoint() }
    }

    /**
     * Truncates toward zero, then clamps each corner to 0..width and 0..height inclusive; e.g.
     * (101,51) scaled by 0.5 gives (50,25).
     */
    fun scale(ratioX: Float, ratioY: Float) {
        for (p in points) {
            p.x = (p.x * ratioX).toInt()
            p.y = (p.y * ratioY).toInt()
            limits?.let {
                p.x = p.x.coerceIn(0, it.width)
                p.y = p.y.coerceIn(0, it.height)
            }
        }
    }

    fun unsetLimits() {
        limits = null
    }
}
