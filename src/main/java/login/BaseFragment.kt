/*
 * The base of login pages. A new presenter is made for each view before the setup hooks run.
 * finishLogin and exitLogin post LoginEvent codes 11 and 0 on the EventBus for the hosting
 * activity to act on.
 */
package login

import android.os.Bundle
import android.view.View
import app.event.LoginEvent
import event.EventBus

/**
 * A login page with a presenter: createPresenter(), then initViews(contentView), then onLoadData().
 */
abstract class BaseFragment<V, P : Any> : base.BaseFragment() {
    protected lateinit var presenter: P

    abstract fun createPresenter(): P

    abstract fun initViews(contentView: View)

    open fun onLoadData() {}

    open fun clearViewCache() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set first, so the lateinit presenter is ready when initViews and onLoadData use it.
        presenter = createPresenter()
        initViews(view)
        onLoadData()
    }

    /** Signed in: the activity reports success, or offers a guest the bind tips first. */
    fun finishLogin() = EventBus.getInstance().post(LoginEvent(11))

    fun exitLogin() = EventBus.getInstance().post(LoginEvent(0))
}
