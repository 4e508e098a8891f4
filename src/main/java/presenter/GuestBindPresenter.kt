/*
 * Two steps against the account server. checkEmail validates the address locally, then asks
 * whether it is registered, steering the view to password login or to code sending. login sends
 * the guest's uid with the credentials to bind, and stores the user that comes back.
 */
package presenter

import app.network.HttpClient
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SdkManager
import config.AppConfig
import contract.GuestBindView
import model.UserInfo
import org.json.JSONObject
import presenter.LoginPresenter.Companion.ACCOUNT
import util.EmailValidator

/**
 * Binds the signed-in guest to an email: a known email signs in with its password, an unknown one
 * is sent a verification code.
 */
class GuestBindPresenter(private val view: GuestBindView) {

    fun checkEmail(email: String) {
        if (!EmailValidator.isValidEmail(email)) {
            // The message is read through SdkManager's context, so init must have run.
            view.onError(SdkManager.getInstance().context.getString(R.string.qg_email_invalid))
            return
        }
        HttpClient.post("$ACCOUNT/check-email", JSONObject().put("email", email)) { data, error ->
            when {
                error != null -> view.onError(error.msg)
                // A reply without registered reads as false and takes the verification-code
                // branch.
                data!!.optBoolean("registered") -> view.submitLogin()
                else -> view.sendVerificationCode()
            }
        }
    }

    fun login(email: String, password: String) {
        // The current uid goes with the credentials; when signed out it is null and omitted.
        val json = JSONObject().put("uid", AppConfig.getInstance().user?.uid).put("email", email).put("password", password)
        HttpClient.post("$ACCOUNT/bind", json) { data, error ->
            if (error != null) {
                view.showError(error.msg)
            } else {
                // The returned user replaces the guest in AppConfig and in UserSession.
                AppConfig.getInstance().user = UserInfo(data!!)
                view.showIndex()
            }
        }
    }
}
