/*
 * Filter screen that shows the saved current image in a locked zoom view and a horizontal strip of
 * filter thumbnails. onViewCreated starts preview preparation on the IO dispatcher, and its
 * completion hands over to FilterColorModeUpdater, which fills the strip. The helper classes share
 * state with this fragment through binding, scope, colorMode, loadFailed and restoreOnBack. Back
 * either runs FilterApplyAction when the apply-to-all box is checked, or re-selects the current
 * page and pops. binding exists only between onCreateView and onDestroyView, while scope lasts
 * until onDestroy.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.davemorrissey.labs.subscaleview.ImageSource
import com.google.android.material.transition.MaterialSharedAxis
import components.FilterCompletionHandler
import components.FilterMenuProvider
import databinding.FragmentFilterBinding
import de.dalrerex.sdk.Document
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class FilterFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; callers use binding!!, so any of them
     * running outside that window throws.
     */
    var binding: FragmentFilterBinding? = null
    /**
     * Cancelled only in onDestroy, so work launched on it, such as error actions and the apply
     * action, can outlive the view.
     */
    val scope = MainScope()
    /**
     * Written by FilterColorModeUpdater with the library's mode for the current page; it stays 0
     * until then.
     */
    var colorMode: Int = 0
    /**
     * Set by the preview loader or color mode updater on any failure; once it is true, the color
     * mode step is skipped.
     */
    var loadFailed = false
    /**
     * When true, back without apply-to-all pops without re-selecting the current page.
     */
    var restoreOnBack = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Clears any orientation lock so this screen follows the device's rotation.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        requireActivity().title = getString(R.string.filter_fragment_title)

        val view = layoutInflater.inflate(R.layout.fragment_filter, null, false)
        // Bind the required child views; the id of the first missing one is reported
        var id = R.id.checkboxFilterAll
        val checkboxFilterAll = ViewBindings.findChildViewById<CheckBox>(view, id)
        if (checkboxFilterAll != null) {
            id = R.id.checkboxFilterAllLayout
            val checkboxFilterAllLayout = ViewBindings.findChildViewById<FrameLayout>(view, id)
            if (checkboxFilterAllLayout != null) {
                id = R.id.imageView
                val imageView = ViewBindings.findChildViewById<SubsampleImageView>(view, id)
                if (imageView != null) {
                    id = R.id.thumbnailView
                    val thumbnailView = ViewBindings.findChildViewById<RecyclerView>(view, id)
                    if (thumbnailView != null) {
                        binding = FragmentFilterBinding(
                            view as ConstraintLayout,
                            checkboxFilterAll,
                            checkboxFilterAllLayout,
                            imageView,
                            thumbnailView
                        )
                        return binding!!.root
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding!!.imageView.apply {
            // keepState is set just above, so the argument below always passes the view's current
            // state to setImage.
            keepState = true
            interactionLocked = true
            imageView.setImage(
                ImageSource.uri(context.filesDir.path + "/currentImage.jpg"),
                if (keepState) imageView.state else null)
        }

        binding!!.imageView.pageNumberView.visibility = View.INVISIBLE

        val layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
        binding!!.thumbnailView.layoutManager = layoutManager

        // When the job finishes, fails or is cancelled, invokeOnCompletion runs
        // FilterColorModeUpdater, which moves to the UI thread itself.
        CoroutineScope(Dispatchers.IO).launch {
            FilterPreviewLoader(this@FilterFragment).load()

        }.invokeOnCompletion(FilterColorModeUpdater(this))

        // The apply-to-all box is shown only for documents with more than one page; otherwise it
        // keeps the layout's visibility.
        if (Document.pageCount() > 1) {
            binding!!.checkboxFilterAllLayout.visibility = View.VISIBLE
        }
        // Tied to viewLifecycleOwner, so the menu is present only while the view is at least
        // RESUMED and is removed with the view.
        requireActivity().addMenuProvider(FilterMenuProvider(this), viewLifecycleOwner, Lifecycle.State.RESUMED)

        //        Auto Value mit secondary color überschreiben
        val context: Context = requireContext()
        val configuration = ActivityDalrerex.scannerConfiguration
        val colors = configuration.colorConfig
        val secondaryColor = colors.colorSecondary
        if (secondaryColor != null) {

            // The night-mode bits of uiMode choose the dark or light variant, and Color.parseColor
            // turns that string into the checkbox tint.
            val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            val isDarkMode = nightMode == Configuration.UI_MODE_NIGHT_YES
            val secondary = if (isDarkMode) secondaryColor.dark else secondaryColor.light
            binding!!.checkboxFilterAll.buttonTintList = ColorStateList.valueOf(Color.parseColor(secondary))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The image view's scope is cancelled and its image recycled before binding is dropped,
        // since binding is needed to reach them.
        binding!!.imageView.scope.cancel()
        binding!!.imageView.imageView.recycle()
        binding!!.thumbnailView.adapter = null
        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered with the fragment as lifecycle owner, so it intercepts back only while the
        // fragment is at least started and is removed when it is destroyed.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding!!.checkboxFilterAll.isChecked) {
                    // The fragment is not popped on this path; FilterCompletionHandler runs once
                    // the async apply job completes.
                    scope.async {
                        FilterApplyAction(this@FilterFragment)
                    }.invokeOnCompletion(FilterCompletionHandler(this@FilterFragment))
                } else {
                    if (!restoreOnBack){
                        LibHelper.imageGoToPage(LibHelper.imageNAktPage(),true)
                    }
                    parentFragmentManager.popBackStack()
                }
            }

        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }
}
