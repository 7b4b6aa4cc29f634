/*
 * Exercises the filter screen on page 2 of three pages: the preview strip, choosing a mode, back,
 * home and filter-all. Modes are read per page through LibHelper, and the strip is scrolled so
 * that previews off screen get bound.
 */
package de.dalrerex.sdk.ui

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import de.dalrerex.sdk.example.StartScanner.Companion.waitFor
import de.dalrerex.sdk.ui.ImageManager.EnFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Wide enough for all seven previews. */
@Config(qualifiers = "w800dp-h600dp")
class FilterTest : ScannerTest() {

    private lateinit var activity: ActivityDalrerex

    /** Opens the filter screen on page 2 of 3 and waits for the seven previews. */
    private fun openFilter(): RecyclerView {
        // Page 2 is made current before the screen opens, so its mode can be told apart from pages
        // 1 and 3.
        addPages(3)
        activity = start()
        LibHelper.imageGoToPage(2, true)
        activity.findViewById<View>(R.id.buttonFilter).performClick()
        activity.screen<FilterFragment>()
        val strip = activity.findViewById<RecyclerView>(R.id.thumbnailView)
        // Previews bind on the main looper, so the strip is polled until the adapter is set and a
        // first child exists.
        waitFor { strip.adapter != null && strip.childCount > 0 }
        return strip
    }

    /**
     * A fresh ColorMode is filled inside onPage, so each read gets that page's mode alone.
     */
    private fun mode(page: Int) = onPage(page) { ColorMode().also { LibHelper.imageGetColorModeAktPage(it) }.mColorMode }

    /** The preview of the filter, scrolled into view. */
    private fun item(strip: RecyclerView, filter: EnFilter): View {
        // Finds the preview by mode ordinal, so the test does not depend on the strip's order.
        val position = (strip.adapter as FilterThumbnailAdapter).filters.indexOfFirst { it.mode == filter.ordinal }
        strip.scrollToPosition(position)
        // The holder exists only once layout has run on the looper after the scroll.
        waitFor { strip.findViewHolderForAdapterPosition(position) != null }
        return strip.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test fun showsPreviewsWithPageModeSelected() {
        val strip = openFilter()
        val adapter = strip.adapter as FilterThumbnailAdapter
        // One preview per mode; the unfiltered page starts on ORIGINAL, so that preview is
        // selected.
        assertEquals(7, adapter.itemCount)
        assertEquals(app.getString(R.string.filter_original), item(strip, EnFilter.ORIGINAL).findViewById<android.widget.TextView>(R.id.textView).text)
        assertTrue(item(strip, EnFilter.ORIGINAL).isSelected)
        waitFor { item(strip, EnFilter.ORIGINAL).findViewById<android.widget.ImageView>(R.id.imageView).drawable != null }
        val holder = strip.findViewHolderForAdapterPosition(0) as FilterThumbnailAdapter.FilterViewHolder
        // Rebinds the first holder to position 1 after its thumbnail has loaded, and lets
        // assertStaleLoadDropped judge that thumbnail.
        assertStaleLoadDropped(holder.thumbnail) { adapter.onBindViewHolder(holder, 1) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.checkboxFilterAllLayout).visibility)
    }

    @Test fun selectingGivesThePageTheModeAndBackReturns() {
        val strip = openFilter()
        item(strip, EnFilter.GRAY).performClick()
        // The tap gives the mode only to the current page, 2.
        assertEquals(EnFilter.GRAY.ordinal, mode(2))
        assertTrue(item(strip, EnFilter.GRAY).isSelected)
        assertFalse(item(strip, EnFilter.ORIGINAL).isSelected)
        val shown = BitmapFactory.decodeFile(app.filesDir.path + "/currentImage.jpg").getPixel(5, 5)
        // Equal red, green and blue at pixel (5,5) of the saved current image show that it is
        // drawn grey.
        assertTrue(Color.red(shown) == Color.green(shown) && Color.green(shown) == Color.blue(shown))
        // tapping the selected preview does nothing
        LibHelper.imageLoadAktPageColorMode(EnFilter.SW.ordinal)
        item(strip, EnFilter.GRAY).performClick()
        assertEquals(EnFilter.SW.ordinal, mode(2))
        LibHelper.imageLoadAktPageColorMode(EnFilter.GRAY.ordinal)

        val filter = activity.screen<FilterFragment>()
        // Back leaves without filter-all, so only page 2 keeps GRAY.
        activity.onBackPressedDispatcher.onBackPressed()
        val scan = activity.screen<ScanFragment>()
        waitFor { scan.imageView?.pageNumberView?.text.toString() == "2 / 3" }
        // a preview job that completes after the screen has left changes nothing
        FilterColorModeUpdater(filter)(null)
        assertEquals(listOf(EnFilter.ORIGINAL.ordinal, EnFilter.GRAY.ordinal, EnFilter.ORIGINAL.ordinal), (1..3).map { mode(it) })
    }

    @Test fun filterAllGivesEveryPageTheMode() {
        val strip = openFilter()
        item(strip, EnFilter.SW).performClick()
        // With filter-all checked, leaving the screen applies SW to every page on the IO
        // dispatcher, hence the wait below.
        activity.findViewById<android.widget.CheckBox>(R.id.checkboxFilterAll).isChecked = true
        // home acts as back
        shadowOf(activity).clickMenuItem(android.R.id.home)
        activity.screen<ScanFragment>()
        waitFor { (1..3).all { mode(it) == EnFilter.SW.ordinal } }
        // FilterApplyAction returns to the page that was current before, 2.
        assertEquals(2, LibHelper.imageNAktPage())
    }

    @Test fun failedLoadShowsErrorAndLeaves() {
        // No pages are added, so the load fails.
        activity = start()
        activity.findViewById<View>(R.id.buttonFilter).performClick()
        activity.screen<FilterFragment>()
        confirmLoadError(activity)
    }
}
