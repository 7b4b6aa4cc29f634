/*
 * A single global settings object that LibHelper fills in place.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep

/** The device settings that LibHelper.readDeviceConfig fills and writeDeviceConfig stores. */
@Keep
object DeviceConfig {
    @JvmField var bAutomatischAusloesen: Boolean = false
}
