/*
 * Supplies the scan screen's toolbar menu. It inflates the menu, labels the capture-mode item from
 * the shared DeviceConfig.bAutomatischAusloesen flag, and handles the up button and mode toggling.
 * A toggle flips that flag, relabels the item, then runs CaptureModeSaver on an IO coroutine.
 */
package de.dalrerex.sdk.ui

import android.app.Activity.RESULT_CANCELED
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import androidx.core.view.MenuProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ScanMenuProvider(val fragment: ScanFragment) : MenuProvider {
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.scan_menu, menu)
        val item = menu.findItem(R.id.action_captureMode)
        item.title =
            if (DeviceConfig.bAutomatischAusloesen) fragment.getString(R.string.menu_item_capture_auto) else fragment.getString(R.string.menu_item_capture_manual)

        val colors = ActivityDalrerex.scannerConfiguration.colorConfig

        // When a top bar foreground color is configured, the title is replaced by a span over its
        // full length, from 0 to length, in that color.
        colors.colorTopBarForeground?.let {
            val spannable = SpannableString(item.title)
            val color = ContextUtils.resolveColor(fragment.requireContext(), it)
            spannable.setSpan(
                ForegroundColorSpan(color),
                0,
                spannable.length,
                0,
            )
            item.title = spannable
        }
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // Setting RESULT_CANCELED before finish makes the calling activity receive a cancel
            // result.
            android.R.id.home -> {
                fragment.requireActivity().setResult(RESULT_CANCELED)
                fragment.requireActivity().finish()
            }
            R.id.action_captureMode -> {
                // The flag is flipped first so the title chosen next names the new mode.
                DeviceConfig.bAutomatischAusloesen = !DeviceConfig.bAutomatischAusloesen
                val title =
                    if (DeviceConfig.bAutomatischAusloesen) fragment.getString(R.string.menu_item_capture_auto) else fragment.getString(R.string.menu_item_capture_manual)
                menuItem.title = title
                // A fresh IO scope is created for each toggle, so the save runs off the main
                // thread.
                CoroutineScope(Dispatchers.IO).launch {
                    CaptureModeSaver()
                }
            }
        }
        // Every item, including unrecognised ones, is reported as handled.
        return true
    }
}
