/*
 * Tracks a document-scanning session. Camera frames go to native code through loadImage, which
 * refreshes aktRaute with the detected corners. addRaute2 then pushes that quadrilateral into a
 * five-slot history in rautenOptimizer to judge whether the page is steady enough to trigger
 * capture. The size and scale fields are shared mapping state: setClipingSizes must run before
 * setImageSize because the ratios divide by calcClipingImageSize, and setScanSizes supplies the
 * preview scales that updateScale folds into clipScaleX, clipScaleY and the offsets.
 * getScreenPoint maps corners to the screen with that state, cutPoints inverts it before native
 * cropping, and cutBatch and cutAktRaute crop with optimized or recomputed corners.
 */
package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.PointF
import android.os.Build
import android.util.Size

import androidx.annotation.Keep

import java.nio.ByteBuffer

import kotlin.math.abs

import util.ErrorLog
import util.Raute

object ImageManager {

    /**
     * Exposes the singleton itself, so callers can hold it like an instance.
     */
    val instance = this

    /**
     * setScanSizes stores width and height swapped here when swappedDimensions is set; updateScale
     * and getScreenPoint read it.
     */
    var imageSize: Size = Size(0, 0)
    var originalImageSize: Size = Size(0, 0)
    /**
     * Divisor for ratioX and ratioY, and the corner coordinate space that getScreenPoint converts
     * from.
     */
    var calcClipingImageSize: Size = Size(0, 0) //size of scaled Image
    var previewSize: Size = Size(0, 0)
    private var screenSize: Size = Size(0, 0)
    /**
     * Set by setClipingSizes and read only by getPreviewPoint.
     */
    private var scaleX = 1f
    private var scaleY = 1f
    /**
     * Image-to-preview factors from setScanSizes, reset to 1 by setImageSize; updateScale
     * multiplies them into clipScaleX and clipScaleY.
     */
    private var previewScaleX = 1f
    private var previewScaleY = 1f
    private var clipScaleX = 1f
    private var clipScaleY = 1f
    /**
     * Centering margins in screen pixels, recomputed by updateScale; getScreenPoint adds them and
     * cutPoints subtracts them.
     */
    private var offsetX = 0
    private var offsetY = 0
    /**
     * Image size divided by clipping size, set in setImageSize; cutBatch passes them to the
     * optimizer and cutAktRaute scales aktRaute by them.
     */
    var ratioX = 1f
    var ratioY = 1f

    var swappedDimensions = false

    @Keep
    enum class RectangleStatus {
        RESET,
        ZU_KLEIN,
        PERSPEKTIVE,
        PASST,
        WACKELT,
        ZU_DICHT
    }

    @Keep
    enum class EnFilter {
        AUTO,
        GRAY,
        SW,
        ORIGINAL,
        TEXT,
        AUTO2,
        PDF_PAGE,
        TXT_PAGE,
        ILLUSTRATION
    }

    /**
     * Declaration order matters: loadImage compares ordinals against TAKE_PICTURE, so only
     * constants declared before it let new corners into aktRaute.
     */
    @Keep
    enum class CaptureStatus {
        UNGUELTIG,
        ZEICHNEN,
        ZU_KLEIN,
        PERSPEKTIVE,
        NAECHSTER_LOEST_AUS,
        AUSLOESEN,
        TAKE_PICTURE,
        PICTURE_STORED
    }

    var aktRaute: Raute = Raute()
    var calcRaute: Raute = Raute()
    /**
     * Holds the five most recent corner sets in rauten, with count giving the filled slots;
     * addRaute2 fills and shifts it, and takeAndClearRauten empties it.
     */
    val rautenOptimizer = CutRauteOptimizer()

    var captureStatus: CaptureStatus = CaptureStatus.UNGUELTIG

    @Keep
    enum class ClipingCalcStatus {
        WAITING,
        RUNNING,
        READY,
        ABORT
    }

    var clipingCalcStatus = ClipingCalcStatus.WAITING

    var rectangleStatus = RectangleStatus.RESET

    /**
     * Synchronized on the object; clears calcRaute and lets native code write four corners into
     * it, ignoring the Boolean result.
     */
    @Synchronized
    fun calcCliping() {
        calcRaute.clear()
        LibHelper.imageCalcCliping(
            calcRaute.points[0],
            calcRaute.points[1],
            calcRaute.points[2],
            calcRaute.points[3]
        )
    }

    /**
     * Records aktRaute in the history, then updates rectangleStatus and captureStatus from it.
     */
    fun addRaute2() {

        val raute = aktRaute
        var newCaptureStatus = CaptureStatus.ZEICHNEN

        try {

            // Until five frames are stored, each call only appends at index count. Once the
            // history is full, the oldest entry is dropped and the new one goes to index 4, so
            // stability is first judged on the sixth call.
            if (rautenOptimizer.count >= 5) {
                rautenOptimizer.rauten[0] = rautenOptimizer.rauten[1]
                rautenOptimizer.rauten[1] = rautenOptimizer.rauten[2]
                rautenOptimizer.rauten[2] = rautenOptimizer.rauten[3]
                rautenOptimizer.rauten[3] = rautenOptimizer.rauten[4]
                rautenOptimizer.rauten[4] = Raute(raute)

                //check if last 5 stable
                if (rautenOptimizer.rauten.none { it.isEmpty }) {
                    var stable = true
                    for (i in 0..3) {
                        rautenOptimizer.delta =
                            abs(rautenOptimizer.rauten[0].points[i].x - rautenOptimizer.rauten[4].points[i].x)
                        val deltaY =
                            abs(rautenOptimizer.rauten[0].points[i].y - rautenOptimizer.rauten[4].points[i].y)
                        if (rautenOptimizer.delta > 15 || deltaY > 15) {
                            rectangleStatus = RectangleStatus.WACKELT
                            stable = false
                            break
                        }
                    }

                    // A steady result first only sets PASST. AUSLOESEN needs another steady call
                    // while PASST still holds and automatic triggering is enabled in DeviceConfig;
                    // every other outcome ends with ZEICHNEN.
                    if (stable) {
                        if (rectangleStatus != RectangleStatus.PASST)
                            rectangleStatus = RectangleStatus.PASST
                        else if (DeviceConfig.bAutomatischAusloesen)
                            newCaptureStatus = CaptureStatus.AUSLOESEN
                    }
                }
            } else {
                rautenOptimizer.rauten[rautenOptimizer.count] = Raute(raute)
                rautenOptimizer.count++
            }

        } catch (e: Exception) {
            // On failure the error is logged and captureStatus falls back to ZEICHNEN, leaving the
            // history and rectangleStatus as they were when the exception was thrown.
            ErrorLog.logError(e, StringBuilder("AufnahmeAktPara.AufnahmeStatus addRaute() Exception: "), Logger)
            captureStatus = CaptureStatus.ZEICHNEN
            return
        }

        captureStatus = newCaptureStatus
    }

    /** The page's stamp image; the only size served is ImageSize.Small. */
    fun getImage(page: Int, size: ImageSize): Bitmap? {
        // size is not read; BitmapFactory returns null if the native bytes cannot be decoded.
        val jpeg = LibHelper.getStampJPG(page)
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    }

    fun getPreviewPoint(i: Int): android.graphics.Point {

        // Multiplies corner coordinates by the setClipingSizes factors and truncates them to whole
        // pixels; i indexes aktRaute.points, whose four corners are 0 to 3 everywhere else in this
        // object.
        val px = (aktRaute.points[i].x * scaleX).toInt()
        val py = (aktRaute.points[i].y * scaleY).toInt()
        return Point(px, py)
    }

    fun getScreenPoint(i: Int): PointF {

        // w becomes the longer and h the shorter side of imageSize, while sw and sh are the
        // shorter and longer clipping sides, so landscape and portrait sizes give the same
        // mapping.
        val rotated = imageSize.width > imageSize.height
        var w = if (rotated) imageSize.width else imageSize.height
        var h = if (rotated) imageSize.height else imageSize.width

        val calcClipingRotated = calcClipingImageSize.width > calcClipingImageSize.height
        var sw = if (calcClipingRotated) calcClipingImageSize.height else calcClipingImageSize.width
        var sh = if (calcClipingRotated) calcClipingImageSize.width else calcClipingImageSize.height
        // Zero clipping sizes fall back to 312 by 416, so the divisions below never divide by
        // zero.
        if (sw == 0)
            sw = 312
        if (sh == 0)
            sh = 416

        // Example: an image of 1920x1080 with a 416x312 clipping size gives h=1080 and sw=312, so
        // x=100 becomes 108000/312 = 346 by integer division before clipScaleX and offsetX apply.
        val px = ((aktRaute.points[i].x * h) / sw) * clipScaleX + offsetX
        val py = ((aktRaute.points[i].y * w) / sh) * clipScaleY + offsetY
        return PointF(px, py)
    }

    fun setClipingSizes(calcClipingImageSize: Size, previewSize: Size, screenSize: Size) {
        ImageManager.calcClipingImageSize = calcClipingImageSize
        ImageManager.previewSize = previewSize
        ImageManager.screenSize = screenSize
        // Example: a 1920x1080 preview, a screen width of 1080 and a 416x312 clipping size give
        // previewRatio 0.5625, scaleY = 1080/0.5625/416 ≈ 4.62 and scaleX = 1080/312 ≈ 3.46.
        // Clipping x is spread across the screen width.
        val previewRatio = this.previewSize.height.toFloat() / this.previewSize.width.toFloat()
        scaleY = screenSize.width / previewRatio / calcClipingImageSize.width
        scaleX = screenSize.width.toFloat() / calcClipingImageSize.height.toFloat()
    }

    /**
     * Stores an ordinal rather than the enum, so reordering EnFilter changes which filter a stored
     * value selects.
     */
    var filterOrdinal: Int = EnFilter.ILLUSTRATION.ordinal

    fun setImageSize(imageWidth: Int, imageHeight: Int) {
        previewScaleX = 1f
        previewScaleY = 1f

        imageSize = Size(imageWidth, imageHeight)
        originalImageSize = Size(imageWidth, imageHeight)
        // Depends on calcClipingImageSize being set first; an image of 1664x1248 with a 416x312
        // clipping size gives both ratios as 4.
        ratioX = imageSize.width.toFloat() / calcClipingImageSize.width.toFloat()
        ratioY = imageSize.height.toFloat() / calcClipingImageSize.height.toFloat()
    }

    fun setScanSizes(width: Int, height: Int, previewWidth: Int, previewHeight: Int) {
        previewScaleX = 1f
        previewScaleY = 1f
        // The scales use the unswapped width and height; with a zero preview dimension the method
        // returns early and both scales stay 1.
        if (swappedDimensions) {
            imageSize = Size(height, width)
            if (previewWidth == 0 || previewHeight == 0)
                return
        } else {
            imageSize = Size(width, height)
            if (previewWidth == 0 || previewHeight == 0)
                return
        }
        previewScaleX = width.toFloat() / previewWidth.toFloat()
        previewScaleY = height.toFloat() / previewHeight.toFloat()
    }

    /**
     * Fits imageSize into the screen at its aspect ratio and centers it; a landscape image lies
     * with its width along the screen height. Zero image sizes leave the offsets at 0 and the clip
     * scales unchanged.
     */
    fun updateScale(screenWidth: Int, screenHeight: Int) {
        offsetY = 0
        offsetX = 0

        if (imageSize.width == 0 || imageSize.height == 0)
            return

        // Example: a 1920x1080 image on a 1080x2340 screen gives sc 1.21875 and w 1316, wider than
        // 1080. The else branch then fits the width: sc 1, h 1920, both base scales 1, and offsetY
        // (2340 - 1920)/2 = 210.
        if (imageSize.width > imageSize.height) {
            var sc = screenHeight.toFloat() / imageSize.width.toFloat()
            var w = (imageSize.height * sc).toInt()
            if (w <= screenWidth) {
                offsetX = (screenWidth - w) / 2
                clipScaleX =
                    (w.toFloat() / imageSize.height.toFloat()) * previewScaleX
                clipScaleY =
                    (screenHeight.toFloat() / imageSize.width.toFloat()) * previewScaleY
            } else {
                sc = screenWidth.toFloat() / imageSize.height.toFloat()
                var h = (imageSize.width * sc).toInt()
                clipScaleX =
                    (screenWidth.toFloat() / imageSize.height.toFloat()) * previewScaleX
                clipScaleY =
                    (h.toFloat() / imageSize.width.toFloat()) * previewScaleY
                if (h <= screenHeight)
                    offsetY = (screenHeight - h) / 2
            }
        } else {
            // Portrait images are fitted to the screen width first, and to the screen height when
            // the scaled height does not fit.
            var sc = screenWidth.toFloat() / imageSize.width.toFloat()
            var h = (imageSize.height * sc).toInt()
            if (h <= screenHeight) {
                offsetY = (screenHeight - h) / 2
                clipScaleX =
                    (h.toFloat() / imageSize.height.toFloat()) * previewScaleX
                clipScaleY =
                    (screenWidth.toFloat() / imageSize.width.toFloat()) * previewScaleY
            } else {
                sc = screenHeight.toFloat() / imageSize.height.toFloat()
                var w = (imageSize.width * sc).toInt()
                clipScaleX =
                    (w.toFloat() / imageSize.width.toFloat()) * previewScaleX
                clipScaleY =
                    (screenHeight.toFloat() / imageSize.height.toFloat()) * previewScaleY
                if (w <= screenWidth)
                    offsetX = (screenWidth - w) / 2
            }
        }
    }

    /**
     * Native code writes the corners it detects into detected. aktRaute takes them only while
     * captureStatus is before TAKE_PICTURE, so the corners stay fixed once a picture is being
     * taken. The native result is returned either way.
     */
    fun loadImage(
        buffer: ByteBuffer,
        imageWidth: Int,
        imageHeight: Int
    ): Boolean {

        var detected = Raute()
        // bAutomatischAusloesenEnable is passed as true for every frame, independent of the
        // DeviceConfig.bAutomatischAusloesen that addRaute2 reads.
        val ret = LibHelper.imageLoadAndCalcClipingColor(
            buffer,
            imageWidth,
            imageHeight,
            detected.points[0],
            detected.points[1],
            detected.points[2],
            detected.points[3],
            true
        )
        if (captureStatus.ordinal < CaptureStatus.TAKE_PICTURE.ordinal) {
            aktRaute = Raute(detected)
        }
        return ret
    }

    fun loadJpegFile(
        data: ByteArray
    ): Boolean {
        // SUPPORTED_64_BIT_ABIS is empty only on devices without a 64-bit ABI, and that is what
        // the native armv7 flag receives.
        return LibHelper.imageLoadOrgJPEGFile(
            data,
            Build.SUPPORTED_64_BIT_ABIS.isEmpty()
        )
    }

    /**
     * Reverses the updateScale mapping by subtracting the offsets, dividing by the clip scales and
     * truncating; screen y 500 with offsetY 210 and clipScaleY 1 becomes 290. Unlike
     * getScreenPoint, it applies no clipping-size factor. points needs at least four entries.
     */
    fun cutPoints(
        points: List<PointF>
    ): Boolean {
        val p0 = Point(
            ((points[0].x - offsetX) / clipScaleX).toInt(),
            ((points[0].y - offsetY) / clipScaleY).toInt()
        )
        val p1 = Point(
            ((points[1].x - offsetX) / clipScaleX).toInt(),
            ((points[1].y - offsetY) / clipScaleY).toInt()
        )
        val p2 = Point(
            ((points[2].x - offsetX) / clipScaleX).toInt(),
            ((points[2].y - offsetY) / clipScaleY).toInt()
        )
        val p3 = Point(
            ((points[3].x - offsetX) / clipScaleX).toInt(),
            ((points[3].y - offsetY) / clipScaleY).toInt()
        )
        return LibHelper.imageCut(
            p0.x, p0.y,
            p1.x, p1.y,
            p2.x, p2.y,
            p3.x, p3.y
        )
    }

    /**
     * Expects five entries ordered oldest to newest, as takeAndClearRauten returns them, and
     * optimizes the newest non-empty one with ratioX, ratioY and imageSize into calcRaute. If all
     * five are empty, the cut runs with the cleared calcRaute.
     */
    fun cutBatch(previewRauten: Array<Raute>): Boolean {
        calcRaute = if (previewRauten[4].isEmpty)
            if (!previewRauten[3].isEmpty)
                rautenOptimizer.optimize(ratioX, ratioY, imageSize, previewRauten[3], calcRaute)
            else if (!previewRauten[2].isEmpty)
                rautenOptimizer.optimize(ratioX, ratioY, imageSize, previewRauten[2], calcRaute)
            else if (!previewRauten[1].isEmpty)
                rautenOptimizer.optimize(ratioX, ratioY, imageSize, previewRauten[1], calcRaute)
            else if (!previewRauten[0].isEmpty)
                rautenOptimizer.optimize(ratioX, ratioY, imageSize, previewRauten[0], calcRaute)
            else {
                calcRaute.clear()
                calcRaute
            }
        else
            rautenOptimizer.optimize(ratioX, ratioY, imageSize, previewRauten[4], calcRaute)

        return LibHelper.imageCut(
            calcRaute.points[0].x, calcRaute.points[0].y,
            calcRaute.points[1].x, calcRaute.points[1].y,
            calcRaute.points[2].x, calcRaute.points[2].y,
            calcRaute.points[3].x, calcRaute.points[3].y
        )
    }

    /**
     * Without bFromServer, the corners are cleared before cutting. With it, the clipping size
     * follows the native image's orientation and the image size doubles as preview and screen
     * size. The computed corners are then scaled by ratioX and ratioY; a 1664x1248 image uses
     * 416x312 and ratio 4. This also overwrites scaleX, scaleY and the preview scales that other
     * methods read.
     */
    fun cutAktRaute(
        bFromServer: Boolean
    ): Boolean {
        if (!bFromServer)
            aktRaute.clear()
        else {
            val sizeAktImage = LibHelper.getSizeAktImage()
            var size = Size(
                sizeAktImage[0],
                sizeAktImage[1]
            )
            ImageManager.setClipingSizes(
                if (size.width > size.height) Size(416, 312) else Size(312, 416),
                size,
                size
            )

            ImageManager.setImageSize(size.width, size.height)
            aktRaute.clear()
            LibHelper.imageCalcCliping(
                aktRaute.points[0],
                aktRaute.points[1],
                aktRaute.points[2],
                aktRaute.points[3]
            )
            aktRaute.scale(ImageManager.ratioX, ImageManager.ratioY)
        }

        return LibHelper.imageCut(
            aktRaute.points[0].x, aktRaute.points[0].y,
            aktRaute.points[1].x, aktRaute.points[1].y,
            aktRaute.points[2].x, aktRaute.points[2].y,
            aktRaute.points[3].x, aktRaute.points[3].y
        )
    }

    /**
     * Returns copies of the five history slots, oldest first, then empties the history and resets
     * count, so addRaute2 refills from index 0. A failure while clearing is only logged, and the
     * copies are still returned.
     */
    fun takeAndClearRauten(): Array<Raute> {

        var rauten: Array<Raute> =
            arrayOf(
                Raute(rautenOptimizer.rauten[0]),
                Raute(rautenOptimizer.rauten[1]),
                Raute(rautenOptimizer.rauten[2]),
                Raute(rautenOptimizer.rauten[3]),
                Raute(rautenOptimizer.rauten[4])
            )
        try {
            for (c in rautenOptimizer.rauten.indices) {
                rautenOptimizer.rauten[c].clear()
                rautenOptimizer.rauten[c].points[0] = ImageDetectionPoint()
            }
            rautenOptimizer.count = 0
        } catch (e: Exception) {
            ErrorLog.logError(e, StringBuilder("CutRauteOptimizer clear failed Exception: "), Logger)
        }
        return rauten
    }

}
