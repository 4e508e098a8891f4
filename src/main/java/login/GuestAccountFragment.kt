/*
 * A verification page. A tap posts the email from the arguments, with the typed code, to the
 * account server, and shows the loading dialog meanwhile. Success posts LoginEvent 72 carrying
 * that email; failure shows the server message in the error line.
 */
package login

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.event.LoginEvent
import app.network.HttpClient
import com.torrora.android.sdk.R
import event.EventBus
import org.json.JSONObject
import presenter.LoginPresenter.Companion.ACCOUNT

/**
 * Checks the code mailed to the page's email (its data); the right code opens the register page
 * (72) for that email.
 */
class GuestAccountFragment : base.BaseFragment() {

    companion object {
        fun newInstance(): GuestAccountFragment = GuestAccountFragment()
    }

    override fun getLayoutId(): Int = R.layout.qg_fragment_verify_code

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val codeInput = view.findViewById<EditText>(R.id.et_code)
        val errorText = view.findViewById<TextView>(R.id.tv_error)
        view.findViewById<Button>(R.id.btn_verify).setOnClickListener {
            // Read on each tap; with no argument the email is null, and org.json's put drops the
            // key instead of sending it.
            val email = arguments?.getString("data")
            showLoading()
            HttpClient.post("$ACCOUNT/verify-code", JSONObject().put("email", email).put("code", codeInput.text.toString())) { _, error ->
                hideLoading()
                // HttpClient answers on the main thread, so the views are updated directly, and
                // the dialog is hidden for both outcomes.
                if (error == null) {
                    EventBus.getInstance().post(LoginEvent(72, email))
                } else {
                    errorText.text = error.msg
                    errorText.visibility = View.VISIBLE
                }
            }
        }
    }
}
