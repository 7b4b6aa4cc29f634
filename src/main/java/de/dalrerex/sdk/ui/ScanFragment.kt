/*
 * Main screen of the activity. Each button replaces it with another screen on the back stack;
 * coming back recreates its view, and onResume reloads the page. ScanMenuProvider adds its items
 * only while the screen is resumed.
 */
package de.dalrerex.sdk.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle

/**
 * The scan screen: the current page with its number, the capture-mode item, and the buttons that
 * open the filter, crop and page screens.
 */
class ScanFragment : Fragment() {

    var imageView: SubsampleImageView? = null

    /**
     * onCreate does not run again when the screen returns from the back stack, and a restored
     * state skips the reset, so the page goes back to 1 only on first creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The document opens on its first page.
        if (savedInstanceState == null) LibHelper.imageGoToPage(1, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_scan, container, false)
        // Kept so that StartScanner and the tests can reach the image; cleared together with the
        // view.
        imageView = view.findViewById(R.id.imageView)
        view.findViewById<Button>(R.id.buttonFilter).setOnClickListener { open(FilterFragment()) }
        view.findViewById<Button>(R.id.buttonCrop).setOnClickListener { open(CropPageFragment()) }
        view.findViewById<Button>(R.id.buttonPages).setOnClickListener { open(PageGalleryFragment()) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().addMenuProvider(ScanMenuProvider(this), viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    /** Shown again after another screen, the page may have changed, so it is reloaded. */
    override fun onResume() {
        super.onResume()
        requireActivity().title = getString(R.string.scan_fragment_title)
        // loadImage(true) also refreshes the page number text, which FilterTest reads as "2 / 3".
        imageView?.loadImage(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        imageView = null
    }

    /**
     * replace plus addToBackStack lets back pop to this screen; all screens share the activity's
     * single fragmentContainer.
     */
    private fun open(fragment: Fragment) {
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .addToBackStack(null)
            .commit()
    }
}
