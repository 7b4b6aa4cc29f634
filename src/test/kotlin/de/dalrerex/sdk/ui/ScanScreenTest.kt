/*
 * Starts the scanner activity over pages added beforehand and works its screens as a user does:
 * the options menu, flings on the page view, and the page gallery with its delete buttons. Results
 * are read from the views, from LibHelper and from Document. Page loads and fragment changes
 * arrive later, so each check waits with waitFor instead of asserting at once.
 */
package de.dalrerex.sdk.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.Document
import de.dalrerex.sdk.example.StartScanner.Companion.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ScanScreenTest : ScannerTest() {

    @Test fun captureModeTogglesAndIsStored() {
        addPages(1)
        val activity = start()
        val item = shadowOf(activity).optionsMenu.findItem(R.id.action_captureMode)
        // The set-up stored manual capture, so the item starts with the manual label; one
        // selection switches both the label and the flag to automatic.
        assertEquals(app.getString(R.string.menu_item_capture_manual), item.title.toString())
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item)
        assertEquals(app.getString(R.string.menu_item_capture_auto), item.title.toString())
        assertTrue(DeviceConfig.bAutomatischAusloesen)
        // CaptureModeSaver stores the value on an IO thread; the next set-up of the SDK reads it back
        Thread.sleep(1000)
        // Clearing the flag before initializing again proves that the true which follows is read
        // back from storage, not left in memory.
        DeviceConfig.bAutomatischAusloesen = false
        DalrerexSDK.initialize(app)
        assertTrue(DeviceConfig.bAutomatischAusloesen)
    }

    private fun swipe(view: SubsampleImageView, fromX: Float, toX: Float) {
        val time = SystemClock.uptimeMillis()
        // Passes a velocity of 20 times the distance, so a move from 400 to 100 flings left at
        // -6000 px/s.
        view.onFling(
            MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 300f, 0),
            MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, toX, 300f, 0),
            (toX - fromX) * 20, 0f
        )
    }

    private fun assertToast(text: Int) {
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(text) }
    }

    @Test fun swipeChangesPages() {
        addPages(3)
        val view = start().screen<ScanFragment>().imageView!!
        // A leftward fling goes to the next page and a rightward one goes back.
        swipe(view, 400f, 100f)
        waitFor { view.pageNumberView.text.toString() == "2 / 3" }
        assertShows(view.imageView, pageSize(2)[0])
        swipe(view, 100f, 400f)
        waitFor { view.pageNumberView.text.toString() == "1 / 3" }
        assertShows(view.imageView, pageSize(1)[0])
        // A rightward fling on the first page stays there and only shows a toast.
        swipe(view, 100f, 400f)
        assertToast(R.string.already_first_page)
        for (label in listOf("2 / 3", "3 / 3")) {
            swipe(view, 400f, 100f)
            waitFor { view.pageNumberView.text.toString() == label }
        }
        swipe(view, 400f, 100f)
        assertToast(R.string.already_last_page)
        // a short move is no swipe
        swipe(view, 100f, 150f)
        // Page 3, the last one, must still be current after the 50-pixel move.
        assertEquals(3, LibHelper.imageNAktPage())
    }

    @Test fun onePageDocumentHasNoOtherPage() {
        addPages(1)
        val view = start().screen<ScanFragment>().imageView!!
        swipe(view, 400f, 100f)
        assertToast(R.string.only_one_page_available)
        // Clears the first toast, so the second check can only pass on a new one.
        ShadowToast.reset()
        swipe(view, 100f, 400f)
        assertToast(R.string.only_one_page_available)
    }

    /**
     * Reads the page labels of the cells laid out so far, in child order.
     */
    private fun labels(grid: RecyclerView) = (0 until grid.childCount).map {
        grid.getChildAt(it).findViewById<android.widget.TextView>(R.id.textViewPageNumber).text.toString()
    }

    private fun openGallery(activity: ActivityDalrerex, pages: Int): RecyclerView {
        activity.findViewById<View>(R.id.buttonPages).performClick()
        activity.screen<PageGalleryFragment>()
        val grid = activity.findViewById<RecyclerView>(R.id.pageGrid)
        // Waits until one cell per page is laid out, because the grid fills after the fragment
        // appears.
        waitFor { grid.childCount == pages }
        return grid
    }

    private fun delete(grid: RecyclerView, index: Int) =
        grid.getChildAt(index).findViewById<View>(R.id.deleteButton).performClick()

    @Test fun galleryDeletesAndGoesToPages() {
        addPages(3)
        val activity = start()
        var grid = openGallery(activity, 3)
        assertEquals(listOf("1 / 3", "2 / 3", "3 / 3"), labels(grid))
        // Waits for the last thumbnail, so that no earlier load is still pending when the
        // stale-load check clears the first cell's image.
        waitFor { grid.getChildAt(2).findViewById<android.widget.ImageView>(R.id.imageView).drawable != null }
        val holder = grid.findViewHolderForAdapterPosition(0) as PageReorderAdapter.PageViewHolder
        // Binds the holder that shows position 0 to position 1; the load this starts must not land
        // in that holder.
        assertStaleLoadDropped(holder.pageImage) { (grid.adapter as PageReorderAdapter).onBindViewHolder(holder, 1) }

        // Deleting the middle page renumbers the other two as 1 / 2 and 2 / 2.
        delete(grid, 1)
        waitFor { grid.childCount == 2 && labels(grid) == listOf("1 / 2", "2 / 2") }
        assertEquals(2, Document.pageCount())

        // Tapping a cell opens the scan screen on that page; page 2 is now the former third page.
        grid.getChildAt(1).performClick()
        val scan = activity.screen<ScanFragment>()
        waitFor { scan.imageView?.pageNumberView?.text.toString() == "2 / 2" }
        assertShows(scan.imageView!!.imageView, pageSize(2)[0])

        // deleting every page returns to the scan screen
        grid = openGallery(activity, 2)
        delete(grid, 1)
        waitFor { grid.childCount == 1 }
        // Deleting the last remaining cell leaves the gallery for the scan screen.
        delete(grid, 0)
        activity.screen<ScanFragment>()
        assertEquals(0, Document.pageCount())
    }
}
