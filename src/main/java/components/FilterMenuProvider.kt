/*
 * Menu hook for the filter screen that adds no items and only handles the home arrow.
 */
package components

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import androidx.core.view.MenuProvider

import de.dalrerex.sdk.ui.FilterFragment

/** Home on the filter screen acts as back. */
internal class FilterMenuProvider(private val fragment: FilterFragment) : MenuProvider {

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        // Returning false leaves every other item to the next handler; home goes through the
        // dispatcher, so registered back callbacks run.
        if (menuItem.itemId != android.R.id.home) return false
        fragment.requireActivity().onBackPressedDispatcher.onBackPressed()
        return true
    }
}
