/*
 * Shows one labelled thumbnail per image filter from a fixed list and keeps at most one filter
 * marked selected. Binding decodes each filter's preview file on a background coroutine and hands
 * the bitmap to the view's thread, where it replaces the progress indicator. selectedPosition is
 * shared by binding, which sets each item's selected state from it, and by the click handler,
 * which moves it and reports the chosen filter to the listener. Recycling a holder frees the
 * bitmap it displayed.
 */
package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.res.ColorStateList
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import de.dalrerex.sdk.DalrerexSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class FilterThumbnailAdapter(private val listener: ColorModeSelectListener, mode: Int) :
    RecyclerView.Adapter<FilterThumbnailAdapter.FilterViewHolder>() {

    inner class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.imageView)
        val label: TextView = itemView.findViewById(R.id.textView)
        val progressIndicator: CircularProgressIndicator = itemView.findViewById(R.id.progressIndicator)

        /**
         * With a primary color configured, the progress indicator takes that color, and the
         * thumbnail background follows the selected state: primary color when selected, dark gray
         * otherwise.
         */
        init {
            val settings = ActivityDalrerex.scannerConfiguration
            settings.colorConfig.colorPrimary?.let {
                progressIndicator.setIndicatorColor(ContextUtils.resolveColor(itemView.context, it))

                val states = arrayOf(
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf(-android.R.attr.state_selected),
                )
                val colors = intArrayOf(
                    ContextUtils.resolveColor(itemView.context, it),
                    ContextCompat.getColor(itemView.context, android.R.color.darker_gray),
                )

                val colorStateList = ColorStateList(states, colors)
                this.thumbnail.backgroundTintList = colorStateList
            }
        }

    }

    /**
     * Array order is display order and adapter position; each mode is an ImageManager.EnFilter
     * ordinal, so lookups by mode go through find instead of treating the mode as a position.
     */
    val filters = arrayOf(
        ColorModeItem(
            ImageManager.EnFilter.ORIGINAL.ordinal,
            DalrerexSDK.context.getString(R.string.filter_original)
        ),
        ColorModeItem(
            ImageManager.EnFilter.ILLUSTRATION.ordinal,
            DalrerexSDK.context.getString(R.string.filter_illustration)
        ),
        ColorModeItem(
            ImageManager.EnFilter.AUTO.ordinal,
            DalrerexSDK.context.getString(R.string.filter_auto)
        ),
        ColorModeItem(
            ImageManager.EnFilter.AUTO2.ordinal,
            DalrerexSDK.context.getString(R.string.filter_auto2)
        ),
        ColorModeItem(
            ImageManager.EnFilter.TEXT.ordinal,
            DalrerexSDK.context.getString(R.string.filter_text)
        ),
        ColorModeItem(
            ImageManager.EnFilter.GRAY.ordinal,
            DalrerexSDK.context.getString(R.string.filter_gray)
        ),
        ColorModeItem(
            ImageManager.EnFilter.SW.ordinal,
            DalrerexSDK.context.getString(R.string.filter_sw)
        )
    )

    /**
     * Adapter position of the selected filter, or -1 when none is selected.
     */
    private var selectedPosition: Int
    private fun handleFilterClick(holder: FilterViewHolder, view: View) {
        try {
            // Clicking the item that is already selected does nothing, so the listener is not told
            // twice about the same filter.
            if (view.isSelected) return
            listener.onFilterClick(filters[holder.adapterPosition])
            // The previous item is deselected here only if its holder is attached; an off-screen
            // item takes its state from selectedPosition when it is next bound.
            val prevSelected = (holder.itemView.parent as RecyclerView).findViewHolderForAdapterPosition(selectedPosition)
            prevSelected?.itemView?.isSelected = false
            selectedPosition = holder.adapterPosition
            view.isSelected = true
        } catch (e: Exception) {
            Logger.error("FilterThumbnailAdapter onBindViewHolder() click listener Exception: $e")
        }
    }

    init {
        // If no filter has the given mode, find yields null and indexOf(null) gives -1, so nothing
        // starts selected; a mode equal to GRAY's ordinal selects position 5.
        selectedPosition = filters.indexOf(filters.find { it.mode == mode })
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        try {
            // Holders are reused, so selection is set on every bind; otherwise a holder would keep
            // the state of the item it showed before.
            holder.itemView.isSelected = (position == selectedPosition)

            // The handler reads holder.adapterPosition at click time, not the position passed to
            // this bind.
            holder.itemView.setOnClickListener { view -> handleFilterClick(holder, view) }

            holder.progressIndicator.show()
            holder.label.text = filters[position].label
            var bitmap: Bitmap? = null
            // The background job writes bitmap, and invokeOnCompletion reads it after the job
            // ends, also when decoding threw and bitmap stayed null.
            MainScope().launch(Dispatchers.Default) {
                try {
                    val filename = LibHelper.libGetFilterPreviewImage(filters[position].mode)
                    bitmap = BitmapFactory.decodeFile(filename)
                } catch (e: Exception) {
                    Logger.error("FilterThumbnailAdapter onBindViewHolder() getFilterPreviewImage Exception: $e")
                }
            }.invokeOnCompletion {
                try {
                    // post moves the view updates onto the view's thread, because the completion
                    // handler may run on the background dispatcher.
                    holder.thumbnail.post {
                        // A holder rebound to another position meanwhile waits for that load.
                        if (holder.adapterPosition != position) return@post
                        holder.progressIndicator.hide()
                        holder.thumbnail.setImageBitmap(bitmap)
                        holder.thumbnail.visibility = View.VISIBLE
                        val animation = AnimationUtils.loadAnimation(holder.thumbnail.context, android.R.anim.fade_in)
                        holder.thumbnail.startAnimation(animation)
                    }
                } catch (e: Exception) {
                    Logger.error("FilterThumbnailAdapter onBindViewHolder() setImageBitmap() Exception: $e")
                }
            }
        } catch (e: Exception) {
            Logger.error("FilterThumbnailAdapter onBindViewHolder() Exception: $e")
        }
    }

    override fun getItemCount(): Int {
        return filters.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.filter_thumbnail, parent, false)
        return FilterViewHolder(view)
    }

    override fun onViewRecycled(holder: FilterViewHolder) {
        super.onViewRecycled(holder)
        try {
            // Any bitmap shown is recycled unless it already is, and the image is cleared so the
            // view keeps no reference to it.
            val oldDraw = holder.thumbnail.drawable
            if (oldDraw is BitmapDrawable) {
                if (!oldDraw.bitmap.isRecycled) {
                    oldDraw.bitmap.recycle()
                }
            }
            holder.thumbnail.setImageBitmap(null)
        } catch (e: Exception) {
            Logger.error("FilterThumbnailAdapter onBindViewHolder() onViewRecycled() Exception: $e")
        }
    }
}
