/*
 * Plain holder for the filter screen's views; getRoot narrows ViewBinding's View return type to
 * ConstraintLayout, so callers get the root's real type without a cast.
 */
package databinding

import android.widget.CheckBox
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

import de.dalrerex.sdk.ui.SubsampleImageView

/** The views of layout fragment_filter. */
class FragmentFilterBinding(
    private val rootView: ConstraintLayout,
    val checkboxFilterAll: CheckBox,
    val checkboxFilterAllLayout: FrameLayout,
    val imageView: SubsampleImageView,
    val thumbnailView: RecyclerView
) : ViewBinding {

    override fun getRoot(): ConstraintLayout = rootView
}
