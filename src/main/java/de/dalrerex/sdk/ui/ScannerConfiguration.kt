/*
 * Plain configuration values with defaults, so a caller sets only what it needs.
 */
package de.dalrerex.sdk.ui

/** A colour given as a parseable string (e.g. "#FF1565C0") for the light and the dark theme. */
data class ThemeColor(val light: String, val dark: String)

/**
 * Every colour defaults to null, the same as leaving it out.
 */
data class ColorConfig(
    val colorPrimary: ThemeColor? = null,
    val colorSecondary: ThemeColor? = null,
    val colorTopBarForeground: ThemeColor? = null
)

/**
 * Both flags default to null, which is kept apart from false.
 */
data class PageEditConfig(
    val pageArrangementShowDeleteButton: Boolean? = null,
    val pageArrangementShowPageNumber: Boolean? = null
)

/** What the SDK's caller configures before it starts ActivityDalrerex. */
data class ScannerConfiguration(
    val colorConfig: ColorConfig = ColorConfig(),
    val pageEditConfig: PageEditConfig = PageEditConfig()
)
