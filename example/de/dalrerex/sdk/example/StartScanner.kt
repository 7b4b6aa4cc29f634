/*
 * Runs the whole SDK once inside a Robolectric sandbox and reports what a user would see. start
 * initializes the SDK, sets a configuration and feeds in three synthetic JPEG pages. It then
 * builds ActivityDalrerex through its lifecycle and pumps the main looper with waitFor until the
 * scan screen's image has loaded. Finally it prints the action-bar title, the menu titles and the
 * visible view tree, and renders the window into target/screenshot.png. CropTest and FilterTest
 * reuse the companion's PAGES, documentPage and waitFor, and main lets the class run as a plain
 * program that exits with 0 or 1.
 */
package de.dalrerex.sdk.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.ui.ActivityDalrerex
import de.dalrerex.sdk.ui.ImageManager
import de.dalrerex.sdk.ui.PageEditConfig
import de.dalrerex.sdk.ui.R
import de.dalrerex.sdk.ui.ScanFragment
import de.dalrerex.sdk.ui.ScannerConfiguration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The host app's part, run under Robolectric: sets the SDK up, hands in three pages, starts
 * ActivityDalrerex, prints what the screen shows and writes a PNG of it.
 * Run: mvn -q test-compile exec:exec@run
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class StartScanner {

    @Test fun start() {
        DalrerexSDK.initialize(RuntimeEnvironment.getApplication())
        // Set before buildActivity, because the companion field is global to the process and the
        // activity's screens are created inside setup().
        ActivityDalrerex.scannerConfiguration = ScannerConfiguration(
            pageEditConfig = PageEditConfig(pageArrangementShowDeleteButton = true, pageArrangementShowPageNumber = true)
        )
        for ((width, height, document) in PAGES) {
            // check throws IllegalStateException if either step returns false, and && skips
            // cutAktRaute when the JPEG did not load, so all three pages must pass before the
            // activity starts.
            check(ImageManager.loadJpegFile(documentPage(width, height, document)) && ImageManager.cutAktRaute(true))
        }
        // setup() runs create, start, postCreate, resume and visible, so the ScanFragment
        // committed in onCreate is attached when get() returns.
        val activity = Robolectric.buildActivity(ActivityDalrerex::class.java).setup().get()
        val scan = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as ScanFragment
        val image = scan.imageView!!.imageView
        // While the image is not loaded, each round draws it into a throwaway bitmap of the view's
        // size so its drawing code runs without a real screen; createBitmap rejects a width or
        // height of 0, so this relies on the view already having its size.
        waitFor { image.isImageLoaded.also { if (!it) image.draw(Canvas(Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888))) } }

        println("title: " + activity.supportActionBar?.title)
        val menu = shadowOf(activity).optionsMenu
        for (i in 0 until menu.size()) println("menu item: " + menu.getItem(i).title)
        val decor = activity.window.decorView
        // Prints only visible views, indented two spaces per level, starting from the window's
        // root.
        dump(decor, 0)
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        // Draws the whole window, action bar included, into an ARGB bitmap of the decor view's
        // size.
        decor.draw(Canvas(screen))
        // The path is relative to the working directory; absoluteFile only makes the printed path
        // complete.
        val out = File("target/screenshot.png").absoluteFile
        // PNG is lossless, so the quality of 100 is ignored; use closes the stream even if
        // compress throws.
        out.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${screen.width}x${screen.height} -> $out")
    }

    /**
     * Recurses depth first, and an invisible or gone view ends its whole subtree; each line holds
     * the class name, left and top relative to the parent, the size and any TextView text, e.g.
     * TextView [16,0 200x56] "title".
     */
    private fun dump(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + v.javaClass.simpleName + " [${v.left},${v.top} ${v.width}x${v.height}]" + text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }

    companion object {
        /** Three portrait pages: width, height and the document rectangle on them. */
        val PAGES = listOf(
            Triple(600, 800, Rect(100, 150, 500, 650)),
            Triple(480, 720, Rect(60, 80, 400, 600)),
            Triple(720, 960, Rect(200, 200, 650, 900))
        )

        /** A JPEG of a light document rectangle on a dark background. */
        fun documentPage(width: Int, height: Int, document: Rect): ByteArray {
            // Example: page 1 gives a 600x800 dark bitmap with a 400x500 light rectangle at
            // 100,150, filled from 400*500 = 200000 pixels; the stride passed to setPixels is the
            // rectangle's width, so paper is read row by row.
            val page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            page.eraseColor(Color.rgb(40, 40, 40))
            val paper = IntArray(document.width() * document.height()) { Color.rgb(240, 240, 225) }
            page.setPixels(paper, 0, document.width(), document.left, document.top, document.width(), document.height())
            // JPEG at quality 95 is lossy, so the pixel values near the paper's edge may differ
            // slightly from the two solid colours.
            return ByteArrayOutputStream().also { page.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        }

        /** Runs the main looper, its clock 10 ms on each round, until done holds; background work runs on real threads. */
        fun waitFor(done: () -> Boolean) {
            // The 10 s deadline is wall-clock time, while each round advances the looper's own
            // clock by only 10 ms, so at most about 1000 rounds fit before the timeout.
            val deadline = System.currentTimeMillis() + 10000
            while (System.currentTimeMillis() < deadline) {
                // Idling runs main-thread messages that are due within the next 10 ms of looper
                // time, such as posts from background threads; done is checked after it, so every
                // call idles at least once.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                if (done()) return
                // The real sleep gives background threads time to finish and post back.
                Thread.sleep(10)
            }
            // An AssertionError fails the calling test just as a failed assert does.
            throw AssertionError("timed out")
        }

        /**
         * Runs the test without an IDE: prints each failure's stack trace and exits with 0 on
         * success and 1 otherwise, so a build step can see the result.
         */
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartScanner::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
