/*
 * Completion callback for the filter-all job: a non-null Throwable is only logged, and the screen
 * is left either way.
 */
package components

import de.dalrerex.sdk.ui.FilterFragment
import de.dalrerex.sdk.ui.Logger

/** Runs when FilterApplyAction has finished and returns to the scan screen. */
internal class FilterCompletionHandler(private val fragment: FilterFragment) : (Throwable?) -> Unit {

    override fun invoke(t: Throwable?) {
        t?.let { Logger.error("FragmentFilter apply filter to all pages Exception: $it") }
        // The fragment transaction runs on the UI thread; without an activity nothing runs, and
        // isAdded skips the pop for a fragment that has already gone.
        fragment.activity?.runOnUiThread {
            if (fragment.isAdded) fragment.parentFragmentManager.popBackStack()
        }
    }
}
