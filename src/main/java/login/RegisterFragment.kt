/*
 * A register page over EmailInputView. Submit runs register, which validates locally, posts the
 * credentials with the current uid, and on success stores the returned user and posts LoginEvent
 * 11. onPageShown refills the email from the arguments every time the page is shown or unhidden.
 */
package login

import android.os.Bundle
import android.view.View
import app.event.LoginEvent
import app.network.HttpClient
import app.util.PasswordValidator
import com.torrora.android.sdk.R
import config.AppConfig
import event.EventBus
import model.UserInfo
import org.json.JSONObject
import presenter.LoginPresenter.Companion.ACCOUNT
import util.EmailValidator
import widget.EmailInputView

/**
 * Makes an account from an email (prefilled from the page's data) and a password, and signs it in;
 * while a guest is signed in, the new account keeps the guest's uid.
 */
class RegisterFragment : base.BaseFragment() {
    /**
     * Set in onViewCreated; onPageShown comes later, from onResume or onHiddenChanged, so it is
     * always set there.
     */
    private lateinit var emailView: EmailInputView

    companion object {
        fun newInstance(): RegisterFragment = RegisterFragment()
    }

    override fun getLayoutId(): Int = R.layout.qg_fragment_register

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emailView = EmailInputView(view)
        emailView.setOnLoginClickListener { register(emailView.getEmail(), emailView.getPassword()) }
    }

    override fun onPageShown() {
        // Runs on each show, so an email the player typed is replaced by the argument again when
        // the page returns.
        arguments?.getString("data")?.let { emailView.getEmailInput().setText(it) }
    }

    private fun register(email: String, password: String) {
        // Each check returns early with its message, so nothing is sent for a bad email or a
        // password outside 6 to 20 characters.
        if (!EmailValidator.isValidEmail(email)) return emailView.showError(getString(R.string.qg_email_invalid))
        if (!PasswordValidator.isValid(password)) return emailView.showError(getString(R.string.qg_password_invalid))
        showLoading()
        // With nobody signed in the uid is null and org.json leaves the key out of the body.
        val json = JSONObject().put("email", email).put("password", password).put("uid", AppConfig.getInstance().user?.uid)
        HttpClient.post("$ACCOUNT/register", json) { data, error ->
            hideLoading()
            if (error != null) {
                emailView.showError(error.msg)
            } else {
                // HttpClient gives non-null data on success; setUser also saves the account to
                // UserSession.
                AppConfig.getInstance().user = UserInfo(data!!)
                EventBus.getInstance().post(LoginEvent(11))
            }
        }
    }
}
