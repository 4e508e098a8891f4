/*
 * The base of SDK pages. Subclasses give a layout id and override onPageShown to refresh their
 * content. The shown flag makes onResume fire onPageShown once per instance, and onHiddenChanged
 * covers pages toggled by hide and show in a FragmentManager. The loading dialog is built lazily,
 * reused, and dismissed when the view is destroyed.
 */
package base

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment

/**
 * A page of the SDK: inflates getLayoutId(), shows a loading dialog on request, and calls
 * onPageShown() when the page is first shown and each time it is unhidden.
 */
abstract class BaseFragment : Fragment() {
    private var loading: Dialog? = null
    /**
     * Set on the first onResume, so returning from another activity does not call onPageShown
     * again.
     */
    private var shown = false

    abstract fun getLayoutId(): Int

    /**
     * attachToRoot is false because the FragmentManager adds the view to the container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(getLayoutId(), container, false)

    override fun onResume() {
        super.onResume()
        if (!shown) {
            shown = true
            onPageShown()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) onPageShown()
    }

    open fun onPageShown() {}

    /** Called by the activity for the back key; a page that does nothing here keeps it open. */
    open fun onBackPressed() {}

    fun showLoading() {
        if (loading == null) {
            loading = Dialog(requireContext()).apply {
                setContentView(ProgressBar(context))
                // It cannot be cancelled, so the back key won't close it; every request outcome
                // must reach hideLoading.
                setCancelable(false)
            }
        }
        loading?.show()
    }

    fun hideLoading() {
        loading?.dismiss()
    }

    override fun onDestroyView() {
        // Dismissed before the view goes, so the dialog does not stay on screen after its page.
        hideLoading()
        super.onDestroyView()
    }
}
