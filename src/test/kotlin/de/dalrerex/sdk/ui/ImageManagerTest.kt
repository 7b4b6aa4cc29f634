/*
 * Drives ImageManager's shared detection and cutting state with made-up inputs and checks the
 * outcome on the document's pages. Camera frames are NV21 buffers whose Y plane holds a bright
 * rectangle. detect feeds one through loadImage and stores the result with addRaute2, so repeated
 * calls build the history that moves rectangleStatus and captureStatus. Photos come from
 * documentPage and are cut with the current corners, with a batch of stored detections, or with
 * screen points mapped back through updateScale. ImageManager keeps its fields between tests, so
 * resetDetection clears them first.
 */
package de.dalrerex.sdk.ui

import android.graphics.PointF
import android.graphics.Rect
import android.util.Size
import de.dalrerex.sdk.Document
import de.dalrerex.sdk.example.StartScanner.Companion.documentPage
import de.dalrerex.sdk.ui.ImageManager.CaptureStatus
import de.dalrerex.sdk.ui.ImageManager.RectangleStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import util.Raute
import java.nio.ByteBuffer

/** ImageManager's calls as the SDK's caller makes them. */
class ImageManagerTest : ScannerTest() {

    /**
     * ImageManager's fields outlive a test, so each one that detection reads is put back: no
     * capture state, no stable rectangle, no stored detections and empty current corners.
     */
    @Before fun resetDetection() {
        ImageManager.captureStatus = CaptureStatus.UNGUELTIG
        ImageManager.rectangleStatus = RectangleStatus.RESET
        ImageManager.takeAndClearRauten()
        ImageManager.aktRaute = Raute()
    }

    /** A 480x640 camera frame (NV21) whose Y plane shows a light rectangle on dark. */
    private fun frame(document: Rect): ByteBuffer {
        // NV21 is a full Y plane of width*height bytes followed by half as many chroma bytes, so
        // 480*640*3/2 = 460800 bytes, all starting at a dark 30.
        val bytes = ByteArray(480 * 640 * 3 / 2) { 30 }
        // The row stride is the frame width, so pixel (x, y) is byte y*480+x, and the rectangle
        // must lie inside 480x640.
        for (y in document.top until document.bottom) for (x in document.left until document.right) bytes[y * 480 + x] = 220.toByte()
        return ByteBuffer.wrap(bytes)
    }

    private fun detect(document: Rect) {
        assertTrue(ImageManager.loadImage(frame(document), 480, 640))
        ImageManager.addRaute2()
    }


    /** Loads a 960x1280 photo, twice the frame, and sets the sizes the cut maps with. */
    private fun loadPhoto() {
        // The document covers 560x880 of the photo, which the batch cuts below expect; it is the
        // frame rectangle (100,100,380,540) doubled.
        assertTrue(ImageManager.loadJpegFile(documentPage(960, 1280, Rect(200, 200, 760, 1080))))
        ImageManager.setClipingSizes(Size(312, 416), Size(960, 1280), Size(960, 1280))
        ImageManager.setImageSize(960, 1280)
    }

    @Test fun importAddsPageCutToDocument() {
        assertTrue(ImageManager.loadJpegFile(documentPage(600, 800, Rect(100, 150, 500, 650))))
        // Cuts with the corners the load found, which gives the 400x500 document out of the
        // 600x800 photo.
        assertTrue(ImageManager.cutAktRaute(true))
        assertEquals(1, Document.pageCount())
        assertSize(400, 500)
        // Bytes that are no image are refused and add no page.
        assertFalse(ImageManager.loadJpegFile(byteArrayOf(1, 2, 3)))
        assertEquals(1, Document.pageCount())
    }

    @Test fun detectionStabilisesThenTriggersAndShakes() {
        // The set-up stores manual capture, so automatic triggering has to be switched on here.
        DeviceConfig.bAutomatischAusloesen = true
        val document = Rect(100, 100, 380, 540)
        // Five equal detections are not yet enough: the rectangle stays RESET and the frame is
        // only drawn.
        repeat(5) {
            detect(document)
            assertEquals(CaptureStatus.ZEICHNEN, ImageManager.captureStatus)
        }
        assertEquals(RectangleStatus.RESET, ImageManager.rectangleStatus)
        // The sixth equal detection makes the rectangle stable, and the seventh triggers the
        // capture.
        detect(document)
        assertEquals(RectangleStatus.PASST, ImageManager.rectangleStatus)
        assertEquals(CaptureStatus.ZEICHNEN, ImageManager.captureStatus)
        detect(document)
        assertEquals(CaptureStatus.AUSLOESEN, ImageManager.captureStatus)
        // Moving the rectangle 40 pixels to the right counts as shaking and drops the state back
        // to drawing.
        detect(Rect(140, 100, 420, 540))
        assertEquals(RectangleStatus.WACKELT, ImageManager.rectangleStatus)
        assertEquals(CaptureStatus.ZEICHNEN, ImageManager.captureStatus)
    }

    @Test fun manualCaptureNeverTriggersAndTakenPictureKeepsCorners() {
        // These are the same seven detections as above, but with manual capture the stable
        // rectangle never triggers.
        repeat(7) { detect(Rect(100, 100, 380, 540)) }
        assertEquals(RectangleStatus.PASST, ImageManager.rectangleStatus)
        assertEquals(CaptureStatus.ZEICHNEN, ImageManager.captureStatus)

        // While a picture is being taken, a new frame with another rectangle must not move the
        // current corners.
        ImageManager.captureStatus = CaptureStatus.TAKE_PICTURE
        val corner = ImageManager.aktRaute.points[0].x
        ImageManager.loadImage(frame(Rect(200, 100, 380, 540)), 480, 640)
        assertEquals(corner, ImageManager.aktRaute.points[0].x)
    }

    @Test fun cutBatchUsesNewestDetectionThenOlderOnesThenWholeImage() {
        // Five and then three stored detections both cut the same 560x880 document, because the
        // frame rectangle (100,100,380,540) doubles to the photo's (200,200,760,1080); taking the
        // detections and cutting leaves the optimizer empty.
        for (detections in listOf(5, 3)) {
            repeat(detections) { detect(Rect(100, 100, 380, 540)) }
            loadPhoto()
            assertTrue(ImageManager.cutBatch(ImageManager.takeAndClearRauten()))
            assertSize(560, 880)
            assertEquals(0, ImageManager.rautenOptimizer.count)
            assertTrue(ImageManager.rautenOptimizer.rauten.all { it.isEmpty })
        }
        assertEquals(2, Document.pageCount())
        // No detection is stored now, so the cut falls back to the whole 960x1280 photo.
        loadPhoto()
        assertTrue(ImageManager.cutBatch(ImageManager.takeAndClearRauten()))
        assertSize(960, 1280)
    }

    @Test fun screenPointsCutBackToTheSamePixels() {
        // Only the 1248x1664 size matters here, four times the 312x416 clipping space.
        assertTrue(ImageManager.loadJpegFile(documentPage(1248, 1664, Rect(0, 0, 10, 10))))
        ImageManager.setClipingSizes(Size(312, 416), Size(1248, 1664), Size(1080, 2340))
        ImageManager.setImageSize(1248, 1664)
        ImageManager.updateScale(1080, 2340)
        // The corners are in clipping space and span 200 by 320 points; times 4 that is the
        // expected 800x1280 pixels.
        val corners = listOf(50 to 60, 250 to 60, 250 to 380, 50 to 380)
        corners.forEachIndexed { i, (x, y) -> ImageManager.aktRaute.points[i].x = x; ImageManager.aktRaute.points[i].y = y }
        // Maps each corner to the screen and cuts with those screen points, so the round trip must
        // land on the same pixels.
        assertTrue(ImageManager.cutPoints((0..3).map { ImageManager.getScreenPoint(it) }))
        assertSize(800, 1280)
    }

    @Test fun updateScaleFitsAndCentresInFourWays() {
        ImageManager.aktRaute.clear()
        fun offset(width: Int, height: Int, screenWidth: Int, screenHeight: Int): PointF {
            ImageManager.setScanSizes(width, height, 0, 0)
            ImageManager.updateScale(screenWidth, screenHeight)
            return ImageManager.getScreenPoint(0)
        }
        // 1248x1664 on 1080x2340 fits by width: scale 1080/1248, height 1440, and (2340-1440)/2 =
        // 450 above. On 1080x1200 it fits by height: width 900, and (1080-900)/2 = 90 at the side.
        assertEquals(PointF(0f, 450f), offset(1248, 1664, 1080, 2340))
        assertEquals(PointF(90f, 0f), offset(1248, 1664, 1080, 1200))
        // The landscape 1920x1080 is fitted as if it were 1080x1920. On 1080x2340 that leaves
        // (2340-1920)/2 = 210. On 1080x1600 the scale 1600/1920 gives a width of 900 and 90 at the
        // side.
        assertEquals(PointF(0f, 210f), offset(1920, 1080, 1080, 2340))
        assertEquals(PointF(90f, 0f), offset(1920, 1080, 1080, 1600))
    }
}
