/*
 * Completion handler for the filter preview job that ignores the job's outcome and stops only if
 * loadFailed is set. Otherwise it moves to the UI thread, reads the current page's color mode from
 * the library, stores it on the fragment and fills the thumbnail strip with an adapter for that
 * mode, scrolling to the matching filter. A failed color mode query or any exception sets
 * loadFailed and launches ShowErrorAction on the fragment's scope.
 */
package de.dalrerex.sdk.ui

import components.ColorModeSelectListener
import kotlinx.coroutines.launch

internal class FilterColorModeUpdater(private val fragment: FilterFragment) : (Throwable?) -> Unit {

    /**
     * t is null on normal completion and set on failure or cancellation; either way control
     * reaches scheduleColorMode, where only loadFailed stops it.
     */
    override fun invoke(t: Throwable?) {
        scheduleColorMode()
    }

    private fun scheduleColorMode() {
        if (fragment.loadFailed) {
            return
        }
        // The preview job completes off the main thread, but the adapter and scrolling touch
        // views. A fragment that has left its activity has nothing left to update.
        fragment.activity?.runOnUiThread {
            applyColorMode(fragment)
        }
    }

    companion object {
        private fun applyColorMode(fragment: FilterFragment) {
            try {
                //Farbmodus herausfinden
                val colorMode = ColorMode()
                // colorMode is filled by the library call, and mColorMode is read only after the
                // call reports success.
                if (!LibHelper.imageGetColorModeAktPage(colorMode)) {
                    val message = fragment.getString(R.string.error_loading_page)
                    val t = "FragmentFilter getColorModeAktPage($colorMode) failed"

                    fragment.apply {
                        loadFailed = true
                        scope.launch {
                            ShowErrorAction(this@apply, message, t)
                        }
                    }
                    return
                }
                fragment.colorMode = colorMode.mColorMode

                val adapter = FilterThumbnailAdapter(ColorModeSelectListener(fragment), fragment.colorMode)
                fragment.binding!!.thumbnailView.adapter = adapter
                // Targets the first filter whose mode equals the stored mode; for example, if it
                // matches the third entry, the strip scrolls to position 2.
                fragment.binding!!.thumbnailView.smoothScrollToPosition(
                    adapter.filters.indexOfFirst { it.mode == fragment.colorMode })
            } catch (e: Exception) {
                val message = fragment.getString(R.string.error_loading_page)
                val t = "FragmentFilter loadPreviewImage() Exception on UI Thread: " + e.message

                fragment.apply {
                    loadFailed = true
                    scope.launch {
                        ShowErrorAction(this@apply, message, t)
                    }
                }
            }
        }
    }
}
