/*
 * Colour lookups for theming, from fixed strings or from theme attributes.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.TypedValue

object ContextUtils {

    /** The light or the dark variant, as the context's night mode says. */
    fun resolveColor(context: Context, color: ThemeColor): Int {
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // parseColor throws IllegalArgumentException for a string it cannot parse, e.g. one
        // without the leading '#'.
        return Color.parseColor(if (nightMode == Configuration.UI_MODE_NIGHT_YES) color.dark else color.light)
    }

    fun resolveAttrColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        // If the theme lacks attr, resolveAttribute returns false and data keeps the fresh
        // TypedValue's 0.
        return value.data
    }
}
