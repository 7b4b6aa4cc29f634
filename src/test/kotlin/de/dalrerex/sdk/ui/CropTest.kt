/*
 * Drives the crop screen end to end under Robolectric with ScannerTest's helpers. Each test adds
 * synthetic pages, starts the activity, opens the crop screen and picks menu items. It then checks
 * the page sizes and what the scan screen shows.
 */
package de.dalrerex.sdk.ui

import android.view.View
import android.view.Window
import de.dalrerex.sdk.example.StartScanner.Companion.PAGES
import de.dalrerex.sdk.example.StartScanner.Companion.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class CropTest : ScannerTest() {

    private lateinit var activity: ActivityDalrerex

    /** Opens the crop screen on the current page and waits until it shows the image. */
    private fun openCrop(): CropPageFragment {
        // Four corners appear only after loadImage's post has run setFullRect on a laid-out view.
        activity.findViewById<View>(R.id.buttonCrop).performClick()
        val crop = activity.screen<CropPageFragment>()
        waitFor { crop.binding!!.cropimage.corners.size == 4 }
        return crop
    }

    private fun select(id: Int) {
        // Dispatches the options item the way a tap on it would.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).optionsMenu.findItem(id))
    }

    @Test fun fullRectThenLoadCropCutsThePage() {
        addPages(3)
        activity = start()
        LibHelper.imageGoToPage(2, true)
        val (width, height, document) = PAGES[1]
        // Pages 1 and 3 are measured now to prove that the cut touches only page 2.
        val sizes = listOf(pageSize(1), pageSize(3))

        openCrop()
        // Full rect followed by finish keeps page 2 at its 480x720.
        select(R.id.action_full_rect)
        select(R.id.action_finish)
        activity.screen<ScanFragment>()
        assertSize(width, height, pageSize(2))

        openCrop()
        // Loading the detected corners and finishing cuts page 2 to its document, 400-60 by
        // 600-80, i.e. 340x520.
        select(R.id.action_load_crop)
        select(R.id.action_finish)
        val scan = activity.screen<ScanFragment>()
        assertSize(document.width(), document.height(), pageSize(2))
        assertEquals(sizes, listOf(pageSize(1), pageSize(3)))
        assertShows(scan.imageView!!.imageView, pageSize(2)[0])
    }

    @Test fun homeLeavesThePageUnchanged() {
        addPages(2)
        activity = start()
        val size = pageSize(1)
        openCrop()
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertShows(activity.screen<ScanFragment>().imageView!!.imageView, size[0])
        assertEquals(size, pageSize(1))
        assertEquals(2, LibHelper.imageNPages())
    }

    @Test fun failedLoadShowsErrorAndLeaves() {
        // No pages are added, so loading fails.
        activity = start()
        activity.findViewById<View>(R.id.buttonCrop).performClick()
        activity.screen<CropPageFragment>()
        confirmLoadError(activity)
    }

    @Test fun errorWithoutContextOnlyLogs() {
        // A null context gives false and opens no dialog.
        assertFalse(runBlocking { ErrorDialogHandler.showError(null, "log", "message") })
        assertTrue(ShadowDialog.getLatestDialog() == null)
    }
}
