package de.dalrerex.sdk.ui

/** A page of the gallery; number is 1-based and changes when an earlier page is deleted. */
class PageItem(var number: Int)

enum class ImageSize {
    Small
}

interface PageClickListener {
    fun onPageClick(number: Int)
}

interface AllPagesDeletedListener {
    fun onAllPagesDeleted()
}
