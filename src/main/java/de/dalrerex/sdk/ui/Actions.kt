/*
 * Suspend helpers that the screens run: showing a load error and then leaving, applying one colour
 * mode to every page on the IO dispatcher, storing the capture mode, and switching the shown page
 * with progress around the IO work.
 */
package de.dalrerex.sdk.ui

import androidx.fragment.app.Fragment

import de.dalrerex.sdk.Document

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Logs t, shows message in the error dialog and, once it is confirmed, leaves the screen. Without
 * a context only the log is written.
 */
suspend fun ShowErrorAction(fragment: Fragment, message: String, t: String) {
    // A null context is passed on unchanged; as CropTest shows, showError then returns false
    // without a dialog, and the pop below is skipped.
    val context = fragment.context
    ErrorDialogHandler.showError(context, t, message)
    // isAdded keeps a fragment that left while the dialog was open from popping the back stack.
    if (context != null && fragment.isAdded) {
        fragment.parentFragmentManager.popBackStack()
    }
}

suspend fun ShowCropErrorAction(fragment: CropPageFragment, message: String, t: String) =
    ShowErrorAction(fragment, message, t)

/** Gives every page the selected colour mode, then reloads the current page. */
suspend fun FilterApplyAction(fragment: FilterFragment): Boolean = withContext(Dispatchers.IO) {
    val aktPage = LibHelper.imageNAktPage()
    // Pages are 1-based; each is made current and given the mode, and any page where either call
    // fails is collected, e.g. [2] when page 2 of 3 fails.
    val failed = (1..Document.pageCount()).filterNot {
        LibHelper.imageGoToPage(it, false) && LibHelper.imageLoadAktPageColorMode(fragment.colorMode)
    }
    // Restores the page that was current before, even when some pages failed.
    LibHelper.imageGoToPage(aktPage, true)
    // Gives true when every page succeeded; otherwise Logger.error logs the list and supplies
    // false.
    failed.isEmpty() || Logger.error("FragmentFilter color mode ${fragment.colorMode} failed on pages $failed")
}

fun CaptureModeSaver() {
    // Stores only the capture-mode flag; a failed write is logged and otherwise ignored.
    if (!LibHelper.writeDeviceConfig(DeviceConfig.bAutomatischAusloesen))
        Logger.error("ScanMenuProvider writeDeviceConfig(${DeviceConfig.bAutomatischAusloesen}) failed")
}

/** Makes page the current one off the main thread and shows it with its number. */
suspend fun PageChangeCoroutine(view: SubsampleImageView, page: Int) {
    // Progress is shown before and hidden after the IO block, on the caller's dispatcher, while
    // the page switch and loadImage run on IO.
    view.showProgress()
    withContext(Dispatchers.IO) {
        if (LibHelper.imageGoToPage(page, false))
            view.loadImage(true)
        else
            Logger.error("SubsampleImageView imageGoToPage($page) failed")
    }
    view.hideProgress()
}
