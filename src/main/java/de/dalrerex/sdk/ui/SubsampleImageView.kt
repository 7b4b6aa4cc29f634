/*
 * A FrameLayout that shows the current document page in a zoomable SubsamplingScaleImageView, with
 * a centered progress indicator and a page-number label stacked on top. One-finger horizontal
 * flings are intercepted before the image view gets them and move to the next or previous page
 * through goToPage, which launches PageChangeCoroutine on the view's main scope. loadImage writes
 * the current page to a local JPEG and sets it on the image view on the UI thread. onImageLoaded
 * then reports the image size to ImageManager.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.GestureDetectorCompat

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.android.material.progressindicator.CircularProgressIndicator

import de.dalrerex.sdk.Document

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import kotlin.math.abs

import util.ErrorLog

class SubsampleImageView : FrameLayout, SubsamplingScaleImageView.OnImageEventListener,
    GestureDetector.OnGestureListener {

    lateinit var imageView: SubsamplingScaleImageView
    lateinit var progressIndicator: CircularProgressIndicator
    lateinit var pageNumberView: TextView
    /**
     * Coroutines from goToPage run on the main dispatcher of this scope.
     */
    val scope = MainScope()
    /**
     * When true, showImageFromPath passes the current zoom and pan state so a newly loaded page
     * keeps it.
     */
    var keepState = false
    lateinit var gestureDetector: GestureDetectorCompat
    /**
     * Minimum horizontal travel in pixels between the fling's down and up events: 150 px changes
     * the page, 80 px does nothing.
     */
    val swipeThreshold = 100
    // Wenn gesetzt, werden Wisch-Gesten ignoriert
    var interactionLocked: Boolean = false

    constructor(context: Context) : super(context) {
        setupViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupViews()
    }

    /**
     * Children are added as image, progress indicator, page label, so each later one draws above
     * the earlier ones.
     */
    fun setupViews() {
        imageView = SubsamplingScaleImageView(context).apply {
            // Deaktiviere Quick-Scale (Double Tap + Move scaling...)
            this.setQuickScaleEnabled(false)
        }
        imageView.setOnImageEventListener(this)
        addView(imageView)
        progressIndicator = CircularProgressIndicator(context)
        // The theme attribute color is the default and is overridden below if the configuration
        // sets colorPrimary.
        progressIndicator.setIndicatorColor(
            ContextUtils.resolveAttrColor(
                context,
                R.attr.dalrerex_colorPrimary
            )
        )
        val colors = ActivityDalrerex.scannerConfiguration.colorConfig
        colors.colorPrimary?.let {
            progressIndicator.setIndicatorColor(
                ContextUtils.resolveColor(
                    context,
                    it
                )
            )
        }
        progressIndicator.isIndeterminate = true
        // The indicator stays hidden until showProgress is called.
        progressIndicator.hide()
        val layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
        )
        layoutParams.gravity = Gravity.CENTER
        progressIndicator.layoutParams = layoutParams
        addView(progressIndicator)
        // The label is inflated without attaching, so its XML layout params are resolved against
        // this FrameLayout before addView.
        pageNumberView = LayoutInflater.from(context).inflate(R.layout.pagenumber_textview, this, false) as TextView
        addView(pageNumberView)
        // Posted so the label text is set after the view is attached and laid out.
        postPageNumberUpdate()
        gestureDetector = GestureDetectorCompat(context, this)
    }

    /**
     * Returning true takes the whole gesture away from the image view, which happens only when the
     * detector reports a handled event, in practice a fling that returned true. Multi-finger
     * events pass through for pinch zoom.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Nur ein Finger
        if (ev!!.pointerCount == 1) {
            if (gestureDetector.onTouchEvent(ev)) {
                return true
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Returning false here keeps the down event from being intercepted, so the image view still
     * receives the gesture.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    fun postPageNumberUpdate() {
        pageNumberView.post { updatePageNumber(this) }
    }

    override fun onFling(
        e1: MotionEvent,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float,
    ): Boolean {
        try {
            // While locked the fling is consumed without any page change.
            if (interactionLocked) {
                return true
            }
            // Only swipe..
            // Genau 100%?
            if (abs(imageView.scale - imageView.minScale) > 0.001 && (imageView.scale != 0.0f) && (imageView.minScale < imageView.maxScale)) {
                // Nein, nur swipen wenn Bild nicht zoomed --> zoomen bewirkt Pan
                return false
            }

            // Before any page change every entry in rautenOptimizer is cleared and gets a new
            // first point, and the count is reset. A failure is only logged so the swipe still
            // proceeds.
            val cutRauteOptimizer = ImageManager.rautenOptimizer
            try {
                for (i in 0 until cutRauteOptimizer.rauten.size) {
                    cutRauteOptimizer.rauten[i].clear()
                    cutRauteOptimizer.rauten[i].points[0] = ImageDetectionPoint()
                }
                cutRauteOptimizer.count = 0
            } catch (e: Exception) {
                Logger.error("CutRauteOptimizer clear failed Exception: ${e.message}")
            }
            ImageManager.aktRaute.unsetLimits()

            // A finger moving left means the next page: down at x 500 and up at 350 gives 150 >
            // 100.
            if (e1.x - e2.x > swipeThreshold) {
                // Nach Links swipen - naechste Seite
                val newAktPage = LibHelper.imageNAktPage() + 1
                val pageCount = Document.pageCount()
                // Pages are 1-based: on page 3 of 3 the target 4 exceeds pageCount and a toast is
                // shown instead.
                if (newAktPage <= pageCount) {
                    goToPage(newAktPage)
                } else {
                    // Keine weitere Seite verfuegbar
                    Toast.makeText(
                        context, context.getString(
                            if (pageCount == 1) {
                                R.string.only_one_page_available
                            } else {
                                R.string.already_last_page
                            }
                        ),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            } else if (e2.x - e1.x > swipeThreshold) {
                // Nach Rechts swipen - vorherige Seite
                val newAktPage = LibHelper.imageNAktPage() - 1
                // Page 1 is the lower bound, so swiping right on page 1 only shows a toast.
                if (newAktPage > 0) {
                    goToPage(newAktPage)
                } else {
                    // Keine weitere Seite verfuegbar
                    Toast.makeText(
                        context, context.getString(
                            if (Document.pageCount() == 1) {
                                R.string.only_one_page_available
                            } else {
                                R.string.already_first_page
                            }
                        ),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
        } catch (e: Exception) {
            // Errors are logged and the fling is still reported as consumed.
            ErrorLog.logError(e, StringBuilder("SubsampleImageView OnFling Exception: "), Logger)
        }
        return true
    }

    override fun onShowPress(e: MotionEvent) {
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false

    }

    override fun onScroll(
        e1: MotionEvent,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float,
    ): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent) {
    }


    override fun onReady() {

    }

    override fun onImageLoaded() {
        // The source image width and height are passed; the two remaining arguments are always 0
        // here.
        ImageManager.setScanSizes(imageView.sWidth, imageView.sHeight, 0, 0)
    }

    override fun onPreviewLoadError(e: Exception?) {
    }

    override fun onImageLoadError(e: Exception?) {
    }

    override fun onTileLoadError(e: Exception?) {
    }

    override fun onPreviewReleased() {
    }

    /**
     * Returns at once; the page change runs later on the main scope.
     */
    fun goToPage(newAktPage: Int) {
        scope.launch {
            PageChangeCoroutine(this@SubsampleImageView, newAktPage)
        }
    }

    /**
     * Each page is written to the same file in filesDir, which is overwritten per call. True means
     * the image was handed to the UI thread, not that it finished loading. On failure it returns
     * whatever Logger.error returns.
     */
    fun loadImage(updatePageNumber: Boolean): Boolean {
        try {
            val imagePageFileName = context.filesDir.path + "/currentImage.jpg"
            if (!LibHelper.writeAktImagePageLocalFile(imagePageFileName)) {
                return Logger.error("SubsampleImageView writeAktImagePageLocalFile($imagePageFileName) failed")
            }

            // Load image must run in UI Thread
            val activity = context as Activity;
            activity.runOnUiThread {
                showImageFromPath(this, imagePageFileName)
            }
            if (updatePageNumber) postPageNumberUpdate();
        } catch (e: Exception) {
            return Logger.error("SubsampleImageView loadImage() Exception: ${e.message}");
        }

        return true
    }

    fun showProgress() {
        progressIndicator.show()
    }

    fun hideProgress() {
        progressIndicator.hide()
    }

    companion object {
        var instanceCounter: Int = 0;

        /**
         * Shows the current page and the total, for example "2 / 5".
         */
        fun updatePageNumber(subsampleImageView: SubsampleImageView) {
            try {
                subsampleImageView.pageNumberView.text =
                    "${LibHelper.imageNAktPage()} / ${Document.pageCount()}"
            } catch (e: Exception) {
                Logger.error("SubsampleImageView updatePageNumber() Exception: $e")
            }
        }


        /**
         * With keepState false a null state is passed, and the image view starts from its default
         * scale and position.
         */
        fun showImageFromPath(subsampleImageView: SubsampleImageView, imagePageFileName: String) {
            subsampleImageView.imageView.setImage(ImageSource.uri(imagePageFileName),
                if (subsampleImageView.keepState) subsampleImageView.imageView.state else null)
        }

    }
}
