/*
 * Grid screen over all pages: a click makes that page current and returns to the previous screen,
 * and so does deleting the last page.
 */
package de.dalrerex.sdk.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** The page gallery: the document's pages in a grid; a click goes to that page. */
class PageGalleryFragment : Fragment(), PageClickListener, AllPagesDeletedListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        requireActivity().title = getString(R.string.pages_fragment_title)
        val grid = inflater.inflate(R.layout.fragment_page_gallery, container, false) as RecyclerView
        // Two columns per row.
        grid.layoutManager = GridLayoutManager(requireContext(), 2)
        // The fragment serves as both the click listener and the all-deleted listener of the
        // adapter.
        grid.adapter = PageReorderAdapter(this, this)
        return grid
    }

    override fun onPageClick(number: Int) {
        // A failed page switch is logged, but the screen is left anyway.
        if (!LibHelper.imageGoToPage(number, true))
            Logger.error("PageGalleryFragment imageGoToPage($number) failed")
        parentFragmentManager.popBackStack()
    }

    override fun onAllPagesDeleted() {
        // With no pages left there is nothing to show, so the gallery pops itself.
        parentFragmentManager.popBackStack()
    }
}
