/*
 * View binding for the crop screen; bind looks up the two views by id in an inflated
 * fragment_crop_page root.
 */
package databinding

import android.view.View

import androidx.viewbinding.ViewBinding

import com.google.android.material.progressindicator.CircularProgressIndicator

import de.dalrerex.sdk.ui.CropImageView
import de.dalrerex.sdk.ui.R

/** The views of layout fragment_crop_page. */
class FragmentCropPageBinding(
    private val rootView: View,
    val cropimage: CropImageView,
    val progressLoading: CircularProgressIndicator
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        /**
         * findViewById gives null for a missing id, and passing that to the non-null constructor
         * parameters throws NullPointerException, so bind fails at once on a layout that lacks one
         * of them.
         */
        fun bind(view: View) = FragmentCropPageBinding(
            view,
            view.findViewById(R.id.cropimage),
            view.findViewById(R.id.progressLoading)
        )
    }
}
