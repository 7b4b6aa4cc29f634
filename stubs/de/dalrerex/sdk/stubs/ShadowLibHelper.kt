/*
 * STAND-IN for the SDK's native imaging library (LibHelper's `external fun`s), which is not here:
 * under Robolectric it serves the natives that the code calls with plain per-pixel rules, keeping
 * a page stack, the current page (1-based, 0 for none), the working image and the device config.
 */
package de.dalrerex.sdk.stubs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import de.dalrerex.sdk.ui.ColorMode
import de.dalrerex.sdk.ui.DeviceConfig
import de.dalrerex.sdk.ui.ImageDetectionPoint
import de.dalrerex.sdk.ui.ImageManager.EnFilter
import de.dalrerex.sdk.ui.LibHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.abs

/**
 * Replaces LibHelper's methods under Robolectric with state kept in the companion object, so all
 * instances share one page stack until initScanStapel clears it. A decoded JPEG becomes the
 * working image. imageCut crops it to the corners' bounding box and appends a page, or replaces
 * the current page's cut if imageLoadOrg last set the working image. Going to or removing a page
 * reloads the working image from that page's cut and mode. Filters touch pixels only when a JPEG
 * is written. Detection keeps pixels whose luminance differs from the border average by more than
 * 48 and scales their bounding box into clipping space.
 */
@Implements(LibHelper::class)
class ShadowLibHelper {

    private class Page(val org: Bitmap, var cut: Bitmap, var mode: Int)

    @Implementation fun initScanStapel(): Boolean {
        pages.clear()
        akt = 0
        work = null
        editing = false
        preview = null
        return true
    }

    @Implementation fun readDeviceConfig(aktDeviceConfig: DeviceConfig): Boolean {
        aktDeviceConfig.bAutomatischAusloesen = automatischAusloesen
        return true
    }

    @Implementation fun writeDeviceConfig(bAutomatischAusloesenEnable: Boolean): Boolean {
        automatischAusloesen = bAutomatischAusloesenEnable
        return true
    }

    @Implementation fun imageNAktPage(): Int = akt

    @Implementation fun imageNPages(): Int = pages.size

    @Implementation fun imageLoadOrgJPEGFile(jpegPage: ByteArray, armv7: Boolean): Boolean {
        // a JPEG starts with SOI (FF D8); Robolectric's legacy decoder would take any bytes
        if (jpegPage.size < 2 || jpegPage[0] != 0xFF.toByte() || jpegPage[1] != 0xD8.toByte()) return false
        val bitmap = BitmapFactory.decodeByteArray(jpegPage, 0, jpegPage.size) ?: return false
        setWork(bitmap, EnFilter.ORIGINAL.ordinal, false)
        return true
    }

    @Implementation fun getSizeAktImage(): IntArray = intArrayOf(work?.width ?: 0, work?.height ?: 0)

    @Implementation fun imageCalcCliping(
        p0: ImageDetectionPoint, p1: ImageDetectionPoint, p2: ImageDetectionPoint, p3: ImageDetectionPoint
    ): Boolean {
        val image = work ?: return false
        val pixels = pixels(image)
        return detect(image.width, image.height, arrayOf(p0, p1, p2, p3)) { luminance(pixels[it]) }
    }

    /** The frame's first width*height bytes are its Y plane. */
    @Implementation fun imageLoadAndCalcClipingColor(
        imageYUPlanes: ByteBuffer, width: Int, height: Int,
        p0: ImageDetectionPoint, p1: ImageDetectionPoint, p2: ImageDetectionPoint, p3: ImageDetectionPoint,
        bAutomatischAusloesenEnable: Boolean
    ): Boolean = detect(width, height, arrayOf(p0, p1, p2, p3)) { imageYUPlanes.get(it).toInt() and 0xff }

    /** Cuts to the corners' bounding box (all 0: whole image); after imageLoadOrg replaces the page's cut. */
    @Implementation fun imageCut(p0X: Int, p0Y: Int, p1X: Int, p1Y: Int, p2X: Int, p2Y: Int, p3X: Int, p3Y: Int): Boolean {
        val image = work ?: return false
        val xs = intArrayOf(p0X, p1X, p2X, p3X).map { it.coerceIn(0, image.width) }
        val ys = intArrayOf(p0Y, p1Y, p2Y, p3Y).map { it.coerceIn(0, image.height) }
        val whole = xs.all { it == 0 } && ys.all { it == 0 }
        val left = if (whole) 0 else xs.min()
        val top = if (whole) 0 else ys.min()
        val right = if (whole) image.width else xs.max()
        val bottom = if (whole) image.height else ys.max()
        if (right <= left || bottom <= top) return false
        val region = IntArray((right - left) * (bottom - top))
        image.getPixels(region, 0, right - left, left, top, right - left, bottom - top)
        val cut = bitmap(right - left, bottom - top, region)
        if (editing && akt > 0) {
            pages[akt - 1].cut = cut
        } else {
            pages.add(Page(image, cut, EnFilter.ORIGINAL.ordinal))
            akt = pages.size
        }
        setWork(cut, pages[akt - 1].mode, false)
        return true
    }

    /** Makes nPage the current page and its cut, in its colour mode, the working image. */
    @Implementation fun imageGoToPage(nPage: Int, bVeraendert: Boolean): Boolean {
        if (nPage !in 1..pages.size) return false
        akt = nPage
        setWork(pages[nPage - 1].cut, pages[nPage - 1].mode, false)
        return true
    }

    @Implementation fun imageRemovePage(nPage: Int): Boolean {
        if (nPage !in 1..pages.size) return false
        pages.removeAt(nPage - 1)
        if (akt > nPage || akt > pages.size) akt--
        if (akt > 0) imageGoToPage(akt, false) else work = null
        return true
    }

    @Implementation fun imageStoreAktToOrgCut(): Boolean {
        (page ?: return false).cut = work ?: return false
        return true
    }

    /** The current page's original becomes the working image; the next imageCut replaces its cut. */
    @Implementation fun imageLoadOrg(): Boolean {
        setWork((page ?: return false).org, EnFilter.ORIGINAL.ordinal, true)
        return true
    }

    @Implementation fun writeAktImagePageLocalFile(path: String): Boolean {
        val image = work ?: return false
        File(path).writeBytes(jpeg(filter(image, workMode)))
        return true
    }

    @Implementation fun imageGetColorModeAktPage(colorMode: ColorMode): Boolean {
        colorMode.mColorMode = (page ?: return false).mode
        return true
    }

    @Implementation fun imageLoadAktPageColorMode(filter: Int): Boolean {
        (page ?: return false).mode = filter
        workMode = filter
        return true
    }

    @Implementation fun libLoadPreviewImage(): Boolean {
        preview = scaled(work ?: return false, 120)
        return true
    }

    @Implementation fun libGetFilterPreviewImage(filterOrdinal: Int): String {
        val image = preview ?: return ""
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "filter_$filterOrdinal.jpg")
        file.writeBytes(jpeg(filter(image, filterOrdinal)))
        return file.path
    }

    @Implementation fun getStampJPG(nPage: Int): ByteArray {
        if (nPage !in 1..pages.size) return ByteArray(0)
        val page = pages[nPage - 1]
        return jpeg(filter(scaled(page.cut, 160), page.mode))
    }

    companion object {
        private val pages = ArrayList<Page>()
        private var akt = 0
        private var work: Bitmap? = null
        private var workMode = EnFilter.ORIGINAL.ordinal
        private var editing = false
        private var preview: Bitmap? = null
        private var automatischAusloesen = false
        private val page get() = pages.getOrNull(akt - 1)

        private fun setWork(image: Bitmap, mode: Int, afterLoadOrg: Boolean) {
            work = image
            workMode = mode
            editing = afterLoadOrg
        }

        private fun pixels(image: Bitmap) =
            IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }

        private fun luminance(c: Int) = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000

        /** The bounding box of what differs from the border, in clipping space (312x416 or 416x312). */
        private fun detect(w: Int, h: Int, points: Array<ImageDetectionPoint>, lum: (Int) -> Int): Boolean {
            if (w < 3 || h < 3) return false
            val border = ((0 until w).sumOf { lum(it) + lum((h - 1) * w + it) } +
                (0 until h).sumOf { lum(it * w) + lum(it * w + w - 1) }) / (2 * (w + h))
            var left = w; var top = h; var right = -1; var bottom = -1
            for (y in 0 until h) for (x in 0 until w) {
                if (abs(lum(y * w + x) - border) > 48) {
                    if (x < left) left = x
                    if (x > right) right = x
                    if (y < top) top = y
                    if (y > bottom) bottom = y
                }
            }
            if (right < 0) return false
            val clipW = if (w > h) 416 else 312
            val clipH = if (w > h) 312 else 416
            val l = left * clipW / w; val t = top * clipH / h
            val r = (right + 1) * clipW / w; val b = (bottom + 1) * clipH / h
            points.forEachIndexed { i, p -> p.x = if (i == 1 || i == 2) r else l; p.y = if (i < 2) t else b }
            return true
        }

        /** ORIGINAL unchanged, GRAY grey, SW black and white; the others raise the contrast. */
        private fun filter(image: Bitmap, mode: Int): Bitmap {
            if (mode == EnFilter.ORIGINAL.ordinal) return image
            val px = pixels(image)
            for (i in px.indices) {
                val grey = luminance(px[i])
                px[i] = when (mode) {
                    EnFilter.GRAY.ordinal -> Color.rgb(grey, grey, grey)
                    EnFilter.SW.ordinal -> if (grey < 128) Color.BLACK else Color.WHITE
                    else -> Color.rgb(contrast(Color.red(px[i])), contrast(Color.green(px[i])), contrast(Color.blue(px[i])))
                }
            }
            return bitmap(image.width, image.height, px)
        }

        private fun contrast(v: Int) = ((v - 128) * 3 / 2 + 128).coerceIn(0, 255)

        /** Nearest-neighbour copy of the given width. */
        private fun scaled(image: Bitmap, width: Int): Bitmap {
            val height = maxOf(1, image.height * width / image.width)
            val src = pixels(image)
            val px = IntArray(width * height) { src[(it / width * image.height / height) * image.width + it % width * image.width / width] }
            return bitmap(width, height, px)
        }

        private fun bitmap(width: Int, height: Int, px: IntArray): Bitmap =
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { it.setPixels(px, 0, width, 0, 0, width, height) }

        private fun jpeg(image: Bitmap): ByteArray =
            ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }
}
