/*
 * Declares the JNI entry points of the native library dalrerex, which the init block loads on the
 * first access to the object, so every external call depends on that load. Functions with four
 * ImageDetectionPoint parameters have corners written into those objects by native code, and
 * ImageManager reads them after the call. The rest take page numbers, paths, flags or image
 * buffers, and most return a Boolean.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep

import java.nio.ByteBuffer

@Keep
internal object LibHelper {

    init {
        System.loadLibrary("dalrerex")
    }

    /**
     * ImageManager passes the corners in index order 0 to 3, taken from converted screen points,
     * optimized preview corners or aktRaute.
     */
    external fun imageCut(
        p0X: Int,
        p0Y: Int,
        p1X: Int,
        p1Y: Int,
        p2X: Int,
        p2Y: Int,
        p3X: Int,
        p3Y: Int
    ): Boolean

    external fun imageLoadAndCalcClipingColor(
        imageYUPlanes: ByteBuffer,
        width: Int,
        height: Int,
        p0: ImageDetectionPoint,
        p1: ImageDetectionPoint,
        p2: ImageDetectionPoint,
        p3: ImageDetectionPoint,
        bAutomatischAusloesenEnable: Boolean
    ): Boolean

    external fun imageLoadOrgJPEGCamera(
        jpegPage: ByteBuffer,
        size: Int,
        width: Int,
        height: Int,
        bSwappedDimensions: Boolean
    ): Boolean

    /**
     * ImageManager sets armv7 when the device reports no 64-bit ABI.
     */
    external fun imageLoadOrgJPEGFile(
        jpegPage: ByteArray,
        armv7: Boolean
    ): Boolean

    external fun imageCalcCliping(p0: ImageDetectionPoint,p1: ImageDetectionPoint,p2: ImageDetectionPoint,p3: ImageDetectionPoint): Boolean

    external fun imageCancelCalcCliping()

    external fun imageConvert(mode: Int): Boolean

    external fun writeAktImagePageLocalFile(path: String): Boolean

    external fun imageNAktPage(): Int

    external fun imageNPages(): Int

    external fun imageGoToPage(nPage: Int, bVeraendert: Boolean): Boolean

    external fun imageRemovePage(nPage: Int): Boolean

    external fun imageRotate(direction: Int): Boolean

    external fun imageFreeAllScannedPages()

    external fun libLoadPreviewImage(): Boolean

    external fun libGetFilterPreviewImage(filterOrdinal: Int): String

    external fun imageStoreAktToOrgCut(): Boolean

    external fun imageGetColorModeAktPage(colorMode: ColorMode): Boolean

    external fun initScanStapel(): Boolean

    external fun readDeviceConfig(aktDeviceConfig: DeviceConfig): Boolean

    external fun writeDeviceConfig(bAutomatischAusloesenEnable: Boolean): Boolean

    external fun writeTrace(nTrace: Int, msg: String)

    external fun imageMovePage(nPage: Int, nMoveToPage: Int): Boolean

    external fun getStampJPG(nPage: Int): ByteArray

    external fun imageLoadOrg(): Boolean

    external fun getAktDokuPagePath(nPage: Int): String

    external fun imageLoadAktPageColorMode(filter: Int): Boolean

    external fun imageGetCornerPoints(nPage: Int, p0: ImageDetectionPoint, p1: ImageDetectionPoint, p2: ImageDetectionPoint, p3: ImageDetectionPoint): Boolean

    /**
     * ImageManager reads index 0 as the width and index 1 as the height.
     */
    external fun getSizeAktImage(): IntArray

}
