/*
 * Prepares the filter preview in two ordered library steps: storing the current page to the org
 * cut, then loading the preview image. The first failure sets loadFailed, schedules
 * ShowErrorAction on the fragment's scope with step-specific log text and returns without trying
 * the later step.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.launch

internal class FilterPreviewLoader(private val fragment: FilterFragment) {

    suspend fun load() {
        if (!LibHelper.imageStoreAktToOrgCut()) {
            fragment.apply {
                val message = getString(R.string.error_loading_page)
                val t = "FragmentFilter storeAktToOrgCut() failed"

                // Set before returning so FilterColorModeUpdater, which runs when this job
                // completes, skips the color mode step.
                loadFailed = true
                scope.launch {
                    ShowErrorAction(fragment, message, t)
                }
            }
            return
        }
        if (!LibHelper.libLoadPreviewImage()) {
            fragment.apply {
                val message = getString(R.string.error_loading_page)
                val t = "FragmentFilter loadPreviewImage() failed"

                loadFailed = true
                scope.launch {
                    ShowErrorAction(fragment, message, t)

                }
            }
            return
        }
    }
}
