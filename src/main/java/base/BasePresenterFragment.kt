/*
 * Extends BaseFragment with a presenter and back-key handling. Each view creation makes a new
 * presenter, runs the subclass hooks in order, and then registers a back callback on the
 * activity's dispatcher.
 */
package base

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback

/**
 * A page with a presenter that a game adds to its own activity: createPresenter(),
 * onViewCreated(view), then onReady(); the back key, from the activity or forwarded, calls onClose().
 */
abstract class BasePresenterFragment<V, P : Any> : BaseFragment() {
    protected lateinit var presenter: P

    abstract fun createPresenter(): P

    abstract fun onViewCreated(view: View)

    abstract fun onReady()

    abstract fun onClose()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // presenter is lateinit, so it is set before the subclass hooks below can use it.
        presenter = createPresenter()
        onViewCreated(view)
        onReady()
        // The callback is tied to viewLifecycleOwner, so it is removed with the view and not
        // stacked when the view is recreated.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBackPressed()
        })
    }

    override fun onBackPressed() = onClose()
}
