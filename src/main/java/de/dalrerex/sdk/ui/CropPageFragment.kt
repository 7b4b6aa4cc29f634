/*
 * Runs the crop screen's lifecycle: the view is bound, CropMenuProvider is registered while the
 * screen is resumed, and CropPageLoader loads the image on the IO dispatcher behind a progress
 * indicator. applyCrop turns the shown corners into the cut.
 */
package de.dalrerex.sdk.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle

import databinding.FragmentCropPageBinding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The crop screen: the page's original image with the corners that the cut will use. */
class CropPageFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; the !! uses need a live view.
     */
    var binding: FragmentCropPageBinding? = null
    var loadFailed = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        requireActivity().title = getString(R.string.crop_fragment_title)
        binding = FragmentCropPageBinding.bind(inflater.inflate(R.layout.fragment_crop_page, container, false))
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered against viewLifecycleOwner with RESUMED, so the menu items exist only while
        // this screen is resumed and are removed when its view goes.
        requireActivity().addMenuProvider(CropMenuProvider(this), viewLifecycleOwner, Lifecycle.State.RESUMED)
        val progress = binding!!.progressLoading
        progress.show()
        // The scope is not bound to the view, so the loader keeps running if the screen is left;
        // invokeOnCompletion fires on success, failure and cancellation, and post moves hide onto
        // the UI thread.
        CoroutineScope(Dispatchers.IO).launch {
            CropPageLoader(this@CropPageFragment).load()
        }.invokeOnCompletion { progress.post { progress.hide() } }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /** Cuts the page to the corners shown, mapped back from the view to image pixels. */
    fun applyCrop(): Boolean {
        val cropView = binding!!.cropimage
        // The scale must match the view size the corners were drawn in, so cutPoints can map them
        // back to image pixels.
        ImageManager.updateScale(cropView.width, cropView.height)
        return ImageManager.cutPoints(cropView.corners)
    }
}
