/*
 * Reuses the email input layout without its password field. Submit posts the email to
 * reset-password, and the error line then shows the server error or the sent message.
 */
package login

import android.os.Bundle
import android.view.View
import app.network.HttpClient
import com.torrora.android.sdk.R
import org.json.JSONObject
import presenter.LoginPresenter.Companion.ACCOUNT
import widget.EmailInputView

/** Forgot password: the account server mails a reset link to a known email, and the page says so. */
class GuestBindSuccessFragment : base.BaseFragment() {

    companion object {
        fun newInstance(): GuestBindSuccessFragment = GuestBindSuccessFragment()
    }

    override fun getLayoutId(): Int = R.layout.qg_fragment_forgot_password

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hidden before EmailInputView binds the views, so only the email is entered.
        view.findViewById<View>(R.id.et_password).visibility = View.GONE
        val emailView = EmailInputView(view)
        emailView.setOnLoginClickListener {
            showLoading()
            HttpClient.post("$ACCOUNT/reset-password", JSONObject().put("email", emailView.getEmail())) { _, error ->
                hideLoading()
                // The error line doubles as the result line: the server message on failure,
                // qg_reset_sent on success.
                emailView.showError(error?.msg ?: getString(R.string.qg_reset_sent))
            }
        }
    }
}
