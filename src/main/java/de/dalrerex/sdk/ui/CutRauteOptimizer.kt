/*
 * Keeps recent detections and turns one detection into the cut's pixel space.
 */
package de.dalrerex.sdk.ui

import android.util.Size

import util.Raute

/**
 * The sliding window of the last five detections that ImageManager.addRaute2 fills, and the step
 * that turns a detection into image pixels for the cut.
 */
class CutRauteOptimizer {

    /**
     * A fixed five slots, each a separate Raute from the start.
     */
    val rauten = Array(5) { Raute() }
    var count = 0
    var delta = 0

    /**
     * Writes raute, scaled by ratioX/ratioY from clipping space into image pixels and kept within
     * imageSize, into calcRaute and returns it.
     */
    fun optimize(ratioX: Float, ratioY: Float, imageSize: Size, raute: Raute, calcRaute: Raute): Raute {
        // calcRaute is overwritten and returned while raute is left untouched; e.g. corner
        // (350,450) scaled by 2 into a 600x800 image gives (700,900), which is clamped to
        // (600,800).
        for (i in calcRaute.points.indices) {
            calcRaute.points[i].x = raute.points[i].x
            calcRaute.points[i].y = raute.points[i].y
        }
        // The limits stay set on calcRaute after the call.
        calcRaute.limits = imageSize
        calcRaute.scale(ratioX, ratioY)
        return calcRaute
    }
}
