/*
 * Hosts the SDK's fragments in R.id.fragmentContainer, starts with the scan screen, and turns on
 * the action bar's home arrow.
 */
package de.dalrerex.sdk.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * The SDK's screen. The caller sets scannerConfiguration and starts it; it opens the scan screen.
 */
class ActivityDalrerex : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dalrerex)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // On recreation the FragmentManager restores the existing fragments, so adding
        // ScanFragment again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, ScanFragment())
                .commit()
        }
    }

    companion object {
        /**
         * One shared value for the whole process; it is not saved in instance state.
         */
        var scannerConfiguration = ScannerConfiguration()
    }
}
