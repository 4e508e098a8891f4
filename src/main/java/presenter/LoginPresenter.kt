/*
 * Both sign-in paths share signIn, which posts to ACCOUNT plus a path. Success stores the returned
 * user and calls showGuestBind; failure passes the server's code and message on.
 */
package presenter

import app.network.HttpClient
import config.AppConfig
import contract.LoginView
import model.UserInfo
import org.json.JSONObject

/** Signs in with email and password or as a guest, and fetches the gateway token. */
class LoginPresenter(private val view: LoginView) {

    fun login(email: String, password: String) =
        signIn("/login", JSONObject().put("email", email).put("password", password))

    fun guestLogin() = signIn("/guest", JSONObject())

    private fun signIn(path: String, json: JSONObject) = HttpClient.post(ACCOUNT + path, json) { data, error ->
        if (error != null) {
            view.onLoginFailed(error.code, error.msg)
        } else {
            AppConfig.getInstance().user = UserInfo(data!!)
            // Called for every successful sign-in, guest or email.
            view.showGuestBind()
        }
    }

    /**
     * On error data is null, so the token in use is kept.
     */
    fun fetchToken() = HttpClient.get("$ACCOUNT/token") { data, _ ->
        data?.optString("token")?.let { AppConfig.getInstance().token = it }
    }

    companion object {
        /**
         * A compile-time constant over GATEWAY; HttpClient swaps in gateway.url when a request is
         * made.
         */
        const val ACCOUNT = HttpClient.GATEWAY + "/account/v1/public"
    }
}
