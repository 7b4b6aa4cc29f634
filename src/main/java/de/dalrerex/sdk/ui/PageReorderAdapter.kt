/*
 * Lists the document's pages for reordering and deletion, each with a small image and a "number /
 * total" label. pages holds one PageItem per page, numbered from 1 in display order. Binding loads
 * the page image on a background coroutine and sets it through the view's thread. A delete first
 * removes the page through LibHelper, then updates pages and rebinds the remaining items with an
 * index payload, so only their labels and click listeners refresh. Item clicks report the page
 * number; removing the last page is reported to a separate listener.
 */
package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.dalrerex.sdk.Document
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class PageReorderAdapter(private val clickListener: PageClickListener,
                         private val allPagesDeletedListener: AllPagesDeletedListener) :
    RecyclerView.Adapter<PageReorderAdapter.PageViewHolder>() {

    /**
     * After renumbering, position i holds page number i + 1; with a page count of 0 the list
     * starts empty.
     */
    val pages = ArrayList<PageItem>()

    init {
        for (i in 1..Document.pageCount()) {
            pages.add(PageItem(i))
        }
    }

    private fun handleItemClick(position: Int, view: View) {
        try {
            // An already selected item ignores further clicks; selection is cleared again on the
            // next full bind.
            if (view.isSelected) return
            clickListener.onPageClick(pages[position].number)
            view.isSelected = true
        } catch (e: Exception) {
            Logger.error("ReorderPageItemAdapter clicklistener Exception: $e")
        }
    }

    private fun handleDeleteClick(position: Int, view: View) {
        val logPrefix = "ReorderPageItemAdapter deleteButton removePage "
        try {
            // position is the value captured when the listeners were last attached, so each
            // remaining item gets new listeners after a delete.
            val page = pages[position].number
            if (LibHelper.imageRemovePage(page)) {
                pages.removeAt(position)
                // When the last page is removed, only the listener is told; the adapter gets no
                // notification.
                if (pages.size == 0) {
                    allPagesDeletedListener.onAllPagesDeleted();
                } else {
                    // Deleting position 0 of pages 1, 2, 3 leaves numbers 2 and 3, renumbered here
                    // to 1 and 2; each remaining item then gets its own index as payload, which
                    // the payload bind turns into the labels 1 / 2 and 2 / 2.
                    for (i in pages.indices) pages[i].number = i + 1
                    notifyItemRemoved(position)
                    for (i in pages.indices) notifyItemChanged(i, i)
                }
            } else {
                // A failed library removal leaves pages and the display unchanged.
                Logger.error("$logPrefix$page failed")
            }

        } catch (e: Exception) {
            Logger.error("ReorderPageItemAdapter deleteButton clicklistener Exception: $e")
        }
    }

    /***
     * Component to display a page in the reorder gallery.
     */
    inner class PageViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        val pageImage: ImageView = itemView.findViewById(R.id.imageView)
        val pageNumber: TextView = itemView.findViewById(R.id.textViewPageNumber)
        val deleteButton: FloatingActionButton = itemView.findViewById(R.id.deleteButton)

        init {
            // The delete button is shown only when the setting is true, and the page number is
            // hidden unless its setting is true, so a null setting hides both.
            if (ActivityDalrerex.scannerConfiguration.pageEditConfig.pageArrangementShowDeleteButton == true) {
                deleteButton.visibility = View.VISIBLE
            }
            if (ActivityDalrerex.scannerConfiguration.pageEditConfig.pageArrangementShowPageNumber != true) {
                pageNumber.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int {
        return pages.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.reorder_page_item, parent, false)
        return PageViewHolder(view)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only the last payload counts; anything but an Int falls back to a full bind.
        val payload = payloads.lastOrNull()
        if (payload is Int) {
            // Partial rebind after a deletion: payload is the item index, only listeners and the number label are refreshed
            addClickListeners(holder, position)
            val number = payload + 1
            pages[payload].number = number
            holder.pageNumber.text = "$number / ${pages.size}"
        } else {
            onBindViewHolder(holder, position)
        }
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        try {
            holder.itemView.isSelected = false
            addClickListeners(holder, position)
            holder.pageNumber.text = "${pages[position].number} / ${pages.size}"

            var bitmap:Bitmap? = null
            // The page image is loaded off the main thread and set through post on the view's
            // thread, unless the holder was rebound to another position meanwhile. A null result
            // leaves the current image in place.
            MainScope().launch(Dispatchers.Default) {
                try {
                    // The page number is read when the job runs, not at bind time, so a
                    // renumbering in between changes which page is loaded.
                    val page = pages[position].number
                    bitmap = ImageManager.getImage(page, ImageSize.Small)
                } catch (e1: Exception) {
                    Logger.error("ReorderPageItemAdapter onBindViewHolder() getImage() Exception: $e1")
                }
            }.invokeOnCompletion {
                try {
                    if (bitmap != null) {
                        holder.pageImage.post { if (holder.adapterPosition == position) holder.pageImage.setImageBitmap(bitmap) }
                    }
                } catch (e1: Exception) {
                    Logger.error("ReorderPageItemAdapter onBindViewHolder() setImageBitmap() Exception: $e1")
                }
            }
        } catch (e: Exception) {
            Logger.error("ReorderPageItemAdapter onBindViewHolder() Exception: $e")
        }
    }

    override fun onViewRecycled(holder: PageViewHolder) {
        super.onViewRecycled(holder)
        try {
            val oldDraw = holder.pageImage.drawable
            if (oldDraw is BitmapDrawable) {
                if (!oldDraw.bitmap.isRecycled) {
                    oldDraw.bitmap.recycle()
                }
            }
            // Clearing the image stops the view from drawing the bitmap recycled just above.
            holder.pageImage.setImageBitmap(null)
        } catch (e: Exception) {
            Logger.error("ReorderPageItemAdapter onBindViewHolder() onViewRecycled() Exception: $e")
        }
    }

    private fun addClickListeners(holder: PageViewHolder, position: Int) {
        try {
            holder.itemView.setOnClickListener(null)
            holder.itemView.setOnClickListener { v -> handleItemClick(position, v) }

            // Without a visible delete button no delete listener is attached, which follows the
            // configuration check in PageViewHolder.
            if (holder.deleteButton.visibility == View.VISIBLE) {
                holder.deleteButton.setOnClickListener(null)
                holder.deleteButton.setOnClickListener { v -> handleDeleteClick(position, v) }
            }
        } catch (e: Exception) {
            Logger.error("ReorderPageItemAdapter addClickListener() Exception: $e")
        }
    }
}
