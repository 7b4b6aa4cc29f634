/*
 * Handles the crop page's options menu, inflating crop_menu and acting on the selected item. Home
 * re-selects the current page and leaves the page. Full rect resets the crop view's selection.
 * Load crop refreshes aktRaute and recomputes the clipping from its four points before reloading
 * the crop view. Finish disables its item, shows progress and runs CropFinishAction on the IO
 * dispatcher, which leaves the page on success or, on failure, hides progress and re-enables the
 * item. Any exception is only logged.
 */
package de.dalrerex.sdk.ui

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CropMenuProvider(private val fragment: CropPageFragment) : MenuProvider {

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.crop_menu, menu)
    }

    /**
     * Returns true for every item id, including unhandled ids and selections whose handling threw,
     * so each selection is reported as consumed.
     */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        try {
            when (menuItem.itemId) {
                android.R.id.home -> {
                    fragment.apply {
                        // The page number passed is the one the library reports as current, so the
                        // current page is re-selected before the fragment is popped.
                        LibHelper.imageGoToPage(LibHelper.imageNAktPage(),true)
                        parentFragmentManager.popBackStack();
                    }
                }
                R.id.action_full_rect -> {
                    fragment.binding!!.cropimage.setFullRect()
                    fragment.binding!!.cropimage.invalidate()
                }
                R.id.action_load_crop -> {
                    ImageManager.aktRaute.refresh()
                    val points = ImageManager.aktRaute.points
                    // The quadrilateral's points are passed as indexes 0 to 3; a failed clipping
                    // calculation is only logged, and loadCrop and invalidate still run
                    // afterwards.
                    if(!LibHelper.imageCalcCliping(points[0], points[1], points[2], points[3]))
                        Logger.error("FragmentCroppingPage menu load crop ImageManager.calcCliping() failed")
                    fragment.binding!!.cropimage.loadCrop()
                    fragment.binding!!.cropimage.invalidate()
                }
                R.id.action_finish -> {
                    // Disabled before the background work starts so another tap cannot start a
                    // second finish action; only the failure path turns it back on.
                    menuItem.isEnabled = false

                    fragment.binding!!.progressLoading.show()
                    // applyCrop runs on an IO thread in a new scope that is not tied to the
                    // fragment's lifecycle.
                    CoroutineScope(Dispatchers.IO).launch{ CropFinishAction(
                        fragment,
                        menuItem
                    ).run() }
                }
            }
        } catch (e: Exception) {
            Logger.error("FragmentPageCropping onMenuItemSelected id: ${menuItem.itemId} Exception: $e")
        }
        return true
    }

    private class CropFinishAction(private val fragment: CropPageFragment, private val menuItem: MenuItem) {

        fun run(){
            if (fragment.applyCrop()) {
                fragment.parentFragmentManager.popBackStack();
            } else {
                // Posting through the progress view moves hide() and the menu item update onto
                // that view's UI thread, away from the IO thread running this method.
                fragment.binding!!.progressLoading.post {
                    restoreFinishItem(fragment, menuItem)
                }
            }
        }

        companion object {
            private fun restoreFinishItem(fragment: CropPageFragment, menuItem: MenuItem) {
                fragment.binding!!.progressLoading.hide()
                menuItem.isEnabled = true
            }
        }

    }
}
