/*
 * Two buttons each post a LoginEvent on the EventBus, 7 to bind or 10 to skip, leaving navigation
 * to the subscriber.
 */
package login

import android.os.Bundle
import android.view.View
import android.widget.Button
import app.event.LoginEvent
import com.torrora.android.sdk.R
import event.EventBus

/** Offers a signed-in guest to bind an email now (page 7) or to skip (10). */
class BindTipsFragment : base.BaseFragment() {

    companion object {
        fun newInstance(): BindTipsFragment = BindTipsFragment()
    }

    override fun getLayoutId(): Int = R.layout.qg_fragment_bind_tips

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Wired after BaseFragment has inflated qg_fragment_bind_tips, so both buttons can be
        // found.
        view.findViewById<Button>(R.id.btn_bind).setOnClickListener { EventBus.getInstance().post(LoginEvent(7)) }
        view.findViewById<Button>(R.id.btn_skip).setOnClickListener { EventBus.getInstance().post(LoginEvent(10)) }
    }
}
