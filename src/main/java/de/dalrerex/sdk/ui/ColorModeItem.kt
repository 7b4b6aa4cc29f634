/*
 * Data for a filter-strip item, and the callback fired when one is tapped.
 */
package de.dalrerex.sdk.ui

/** A filter preview: mode is the EnFilter ordinal, label the text shown under it. */
data class ColorModeItem(val mode: Int, val label: String)

interface ColorModeSelectListener {
    fun onFilterClick(item: ColorModeItem)
}
