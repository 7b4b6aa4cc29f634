/*
 * Base for the Robolectric UI tests. Before each test it stores manual capture, initializes the
 * SDK and sets the activity's configuration. It then offers helpers to add pages, start the
 * activity, wait for a fragment and check what a view shows or a page holds. onPage and pageSize
 * switch pages through LibHelper and always return to the page that was current. Sizes are
 * compared within 4 pixels in each direction.
 */
package de.dalrerex.sdk.ui

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.example.StartScanner.Companion.PAGES
import de.dalrerex.sdk.example.StartScanner.Companion.documentPage
import de.dalrerex.sdk.example.StartScanner.Companion.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import kotlin.math.abs

/** Sets the SDK up as the host does; the pages are StartScanner's. */
@RunWith(RobolectricTestRunner::class)
abstract class ScannerTest {

    val app get() = RuntimeEnvironment.getApplication()

    /** The native state outlives a test: each starts with manual capture stored and no page. */
    @Before fun setUpSdk() {
        // This is written before initialize, which reads the device config, so every test starts
        // with automatic capture off.
        LibHelper.writeDeviceConfig(false)
        DalrerexSDK.initialize(app)
        ActivityDalrerex.scannerConfiguration = ScannerConfiguration(pageEditConfig = PageEditConfig(true, true))
    }

    fun addPages(count: Int) {
        for ((width, height, document) in PAGES.take(count))
            // check throws when a page fails to load or cut, so a test never starts with fewer
            // pages than it asked for.
            check(ImageManager.loadJpegFile(documentPage(width, height, document)) && ImageManager.cutAktRaute(true))
    }

    /**
     * setup takes the activity through create, start and resume, so its first screen is attached.
     */
    fun start(): ActivityDalrerex = Robolectric.buildActivity(ActivityDalrerex::class.java).setup().get()

    inline fun <reified T> ActivityDalrerex.screen(): T {
        // The reified T allows the is-check, and the wait covers fragment transactions that commit
        // later.
        waitFor { supportFragmentManager.findFragmentById(R.id.fragmentContainer) is T }
        return supportFragmentManager.findFragmentById(R.id.fragmentContainer) as T
    }

    /** Waits until the view shows an image of the given width (it loads only when drawn). */
    fun assertShows(view: SubsamplingScaleImageView, width: Int) = waitFor {
        // Drawing into a bitmap of the view's size starts the view's image loading; createBitmap
        // throws on a zero width or height, so the view must already be laid out.
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        view.isImageLoaded && view.sWidth == width
    }

    /** Waits for the error dialog of a failed load, confirms it and waits for the scan screen. */
    fun confirmLoadError(activity: ActivityDalrerex) {
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.error), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(app.getString(R.string.error_loading_page), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Title and message are checked before the positive button is pressed, which must lead
        // back to the scan screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        activity.screen<ScanFragment>()
    }

    /** What read gives on the page; the current page stays. */
    fun <T> onPage(page: Int, read: () -> T): T {
        val akt = LibHelper.imageNAktPage()
        LibHelper.imageGoToPage(page, true)
        // The previous page is restored after read returns, so the caller sees the current page
        // unchanged.
        return read().also { LibHelper.imageGoToPage(akt, true) }
    }

    /** Within truncation: a few pixels. */
    fun assertSize(width: Int, height: Int, size: List<Int> = LibHelper.getSizeAktImage().toList()) =
        assertTrue("$size", abs(size[0] - width) <= 4 && abs(size[1] - height) <= 4)

    /**
     * Gives the [width, height] of the page's image; [0] is the width that assertShows compares.
     */
    fun pageSize(page: Int) = onPage(page) { LibHelper.getSizeAktImage().toList() }

    /** A load that bindElsewhere starts for another position ends without setting the holder's image. */
    fun assertStaleLoadDropped(image: ImageView, bindElsewhere: () -> Unit) {
        // Clears the image first, so any drawable found later can only come from the load that
        // bindElsewhere started.
        image.setImageDrawable(null)
        bindElsewhere()
        // Gives that load half a second to finish before checking that nothing was set.
        val end = System.currentTimeMillis() + 500
        waitFor { System.currentTimeMillis() > end }
        assertNull(image.drawable)
    }
}
