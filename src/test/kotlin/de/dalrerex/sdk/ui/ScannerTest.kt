package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.example.StartScanner.Companion.PAGES
import de.dalrerex.sdk.example.StartScanner.Companion.documentPage
import de.dalrerex.sdk.example.StartScanner.Companion.waitFor
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Sets the SDK up as the host does; the pages are StartScanner's. */
@RunWith(RobolectricTestRunner::class)
abstract class ScannerTest {

    val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUpSdk() {
        DeviceConfig.bAutomatischAusloesen = false
        DalrerexSDK.initialize(app)
        ActivityDalrerex.scannerConfiguration = ScannerConfiguration(pageEditConfig = PageEditConfig(true, true))
    }

    fun addPages(count: Int) {
        for ((width, height, document) in PAGES.take(count))
            check(ImageManager.loadJpegFile(documentPage(width, height, document)) && ImageManager.cutAktRaute(true))
    }

    fun start(): ActivityDalrerex = Robolectric.buildActivity(ActivityDalrerex::class.java).setup().get()

    inline fun <reified T> ActivityDalrerex.screen(): T {
        waitFor { supportFragmentManager.findFragmentById(R.id.fragmentContainer) is T }
        return supportFragmentManager.findFragmentById(R.id.fragmentContainer) as T
    }

    /** Waits until the view shows an image of the given width (it loads only when drawn). */
    fun assertShows(view: SubsamplingScaleImageView, width: Int) = waitFor {
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        view.isImageLoaded && view.sWidth == width
    }

    /** Width and height of a page's cut; the current page stays. */
    fun pageSize(page: Int): List<Int> {
        val akt = LibHelper.imageNAktPage()
        LibHelper.imageGoToPage(page, true)
        val size = LibHelper.getSizeAktImage().toList()
        LibHelper.imageGoToPage(akt, true)
        return size
    }
}
