/*
 * Prepares the crop page in three steps in fixed order: imageStoreAktToOrgCut, imageLoadOrg, then
 * the crop view's loadImage. Each step runs only if the one before it succeeded. The first failure
 * sets loadFailed, launches ShowCropErrorAction on a main-thread scope with the shared error
 * string and step-specific log text, and returns; success has no further effect.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class CropPageLoader(private val cropFragment: CropPageFragment) {

    suspend fun load() {
        if (!LibHelper.imageStoreAktToOrgCut()) {
            cropFragment.apply {
                val message = this.getString(R.string.error_loading_page)
                val t = "FragmentPageCropping storeAktToOrgCut() failed"

                loadFailed = true
                // A new MainScope puts the error action on the main thread whatever dispatcher
                // load is called from.
                MainScope().launch {
                    ShowCropErrorAction(cropFragment, message, t)
                }
            }
            return
        }
        if (!LibHelper.imageLoadOrg()) {
            cropFragment.apply {
                val message = this.getString(R.string.error_loading_page)
                val t = "FragmentPageCropping ImageManager.loadOrg() failed"

                loadFailed = true
                MainScope().launch {
                    ShowCropErrorAction(this@apply, message, t)
                }
            }
            return
        }
        // Reached only when both library steps succeeded; binding must still be set here, since
        // binding!! throws once the view is gone.
        if (!cropFragment.binding!!.cropimage.loadImage()) {
            cropFragment.apply {
                val message = this.getString(R.string.error_loading_page)
                val t = "FragmentPageCropping cropimage.loadImage() failed"

                loadFailed = true
                MainScope().launch {
                    ShowCropErrorAction(cropFragment, message, t)
                }
            }
            return
        }
    }

}
