/*
 * Draws the current page for cropping and keeps the corners in view coordinates. loadImage exports
 * the page to a file, decodes it and gives ImageManager the clipping and image sizes. It then
 * posts the bitmap to the UI thread, where the corners reset to the image's full rectangle.
 * loadCrop replaces the corners with ImageManager's detected ones, and CropPageFragment.applyCrop
 * reads them back for the cut. imageRect alone computes the fitted rectangle, and both drawing and
 * setFullRect use it.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Size
import android.view.View

/**
 * Shows the working image fitted into the view, as ImageManager.updateScale lays it out, and the
 * four selected corners (screen points, clockwise from top-left) over it.
 */
class CropImageView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Null until loadImage's post runs; drawing and setFullRect do nothing before then.
     */
    private var bitmap: Bitmap? = null
    /**
     * Public and replaceable: loadCrop and the fragment set or read it, and onDraw outlines it
     * only once it has four points.
     */
    var corners: List<PointF> = emptyList()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.CYAN
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }

    /** Writes the working image, sets ImageManager's sizes for it and shows it fully selected. */
    fun loadImage(): Boolean {
        // The page goes to one fixed file under filesDir, which every call overwrites.
        val path = context.filesDir.path + "/cropImage.jpg"
        if (!LibHelper.writeAktImagePageLocalFile(path))
            return Logger.error("CropImageView writeAktImagePageLocalFile($path) failed")
        // A file that cannot be decoded gives null, which is logged and returned as false.
        val bmp = BitmapFactory.decodeFile(path) ?: return Logger.error("CropImageView decodeFile($path) failed")
        val size = Size(bmp.width, bmp.height)
        // Landscape pages get 416x312 clipping, portrait and square ones 312x416, e.g. 600x800
        // gives 312x416; the image's own size fills both remaining arguments.
        ImageManager.setClipingSizes(if (size.width > size.height) Size(416, 312) else Size(312, 416), size, size)
        ImageManager.setImageSize(size.width, size.height)
        // post moves the bitmap swap to the UI thread, so loadImage can run on a worker thread; it
        // returns true before the image is shown.
        post {
            bitmap = bmp
            setFullRect()
            invalidate()
        }
        return true
    }

    fun setFullRect() {
        // Before a bitmap exists the corners stay as they are.
        val r = imageRect() ?: return
        corners = listOf(PointF(r.left, r.top), PointF(r.right, r.top), PointF(r.right, r.bottom), PointF(r.left, r.bottom))
    }

    /** Takes the corners of ImageManager.aktRaute, mapped onto this view. */
    fun loadCrop() {
        // updateScale must see the current view size before getScreenPoint maps the corners at
        // indices 0 to 3.
        ImageManager.updateScale(width, height)
        corners = (0..3).map { ImageManager.getScreenPoint(it) }
    }

    /** The image fitted and centred in the view, with updateScale's rounding. */
    private fun imageRect(): RectF? {
        val bmp = bitmap ?: return null
        var w = width
        // Fits the width first and falls back to the height: a 600x800 image in a 400x600 view
        // gives 400x533 with top (600-533)/2 = 33, while in an 800x400 view 1066 exceeds 400, so
        // it becomes 300x400 with left 250.
        var h = (bmp.height * (width.toFloat() / bmp.width.toFloat())).toInt()
        if (h > height) {
            h = height
            w = (bmp.width * (height.toFloat() / bmp.height.toFloat())).toInt()
        }
        val left = ((width - w) / 2).toFloat()
        val top = ((height - h) / 2).toFloat()
        return RectF(left, top, left + w, top + h)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A new size resets the corners to the full image, dropping any that were loaded or
        // edited.
        setFullRect()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = bitmap ?: return
        // imageRect cannot be null here because bmp was just checked; the null source rectangle
        // draws the whole bitmap.
        canvas.drawBitmap(bmp, null, imageRect()!!, null)
        if (corners.size < 4) return
        val path = Path()
        path.moveTo(corners[0].x, corners[0].y)
        for (i in 1..3) path.lineTo(corners[i].x, corners[i].y)
        path.close()
        canvas.drawPath(path, paint)
    }
}
