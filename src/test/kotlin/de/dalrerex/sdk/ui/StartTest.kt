/*
 * Checks how the activity opens, on page 1 of the stored pages with that page's image shown, and
 * that Home ends it with RESULT_CANCELED.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : ScannerTest() {

    @Test fun opensScanScreenOnFirstPage() {
        addPages(3)
        val scan = start().screen<ScanFragment>()
        assertEquals("1 / 3", scan.imageView!!.pageNumberView.text.toString())
        assertShows(scan.imageView!!.imageView, pageSize(1)[0])
    }

    @Test fun homeCancels() {
        addPages(1)
        val activity = start()
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
