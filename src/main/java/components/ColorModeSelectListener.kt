/*
 * Applies a tapped mode to the native current page first; only when that succeeds does the
 * fragment record the mode and redraw its image.
 */
package components

import de.dalrerex.sdk.ui.ColorModeItem
import de.dalrerex.sdk.ui.FilterFragment
import de.dalrerex.sdk.ui.LibHelper
import de.dalrerex.sdk.ui.Logger

/** Gives the current page the tapped preview's colour mode and shows the page with it. */
internal class ColorModeSelectListener(private val fragment: FilterFragment) :
    de.dalrerex.sdk.ui.ColorModeSelectListener {

    override fun onFilterClick(item: ColorModeItem) {
        // On failure colorMode and the shown image keep their previous state.
        if (!LibHelper.imageLoadAktPageColorMode(item.mode)) {
            Logger.error("FragmentFilter imageLoadAktPageColorMode(${item.mode}) failed")
            return
        }
        fragment.colorMode = item.mode
        fragment.binding?.imageView?.loadImage(false)
    }
}
