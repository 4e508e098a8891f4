/*
 * An activity base that ties EventBus registration to its lifecycle.
 */
package com.torrora.android.sdk.base

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import event.EventBus

/**
 * Registers the activity with the EventBus while it lives, so its @Subscribe handlers get events.
 */
open class BaseActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // greenrobot's register throws when the class has no @Subscribe method, so subclasses need
        // at least one.
        EventBus.getInstance().register(this)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, so no events arrive during teardown.
        EventBus.getInstance().unregister(this)
        super.onDestroy()
    }
}
