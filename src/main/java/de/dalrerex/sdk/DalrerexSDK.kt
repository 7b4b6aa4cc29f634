/*
 * Keeps the application context and resets the native document state; calling initialize again
 * starts a fresh empty document.
 */
package de.dalrerex.sdk

import android.content.Context

import de.dalrerex.sdk.ui.DeviceConfig
import de.dalrerex.sdk.ui.LibHelper

/**
 * The host app calls initialize before it hands in pages and starts ActivityDalrerex.
 */
object DalrerexSDK {

    /**
     * lateinit: reading it before initialize throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    /** Starts an empty document and reads the stored device settings. */
    fun initialize(context: Context) {
        // applicationContext keeps this process-wide object from holding on to an activity.
        this.context = context.applicationContext
        LibHelper.initScanStapel()
        LibHelper.readDeviceConfig(DeviceConfig)
    }
}
