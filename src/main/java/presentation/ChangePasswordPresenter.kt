/*
 * Sends the signed-in uid with the old and new passwords to change-password, and reports the
 * outcome to the view on the main thread.
 */
package presentation

import app.network.HttpClient
import config.AppConfig
import contract.ChangePasswordView
import org.json.JSONObject
import presenter.LoginPresenter.Companion.ACCOUNT

class ChangePasswordPresenter(private val view: ChangePasswordView) {

    fun changePassword(oldPassword: String, newPassword: String) {
        // When signed out the uid is null and the key is left out of the body.
        val json = JSONObject().put("uid", AppConfig.getInstance().user?.uid)
            .put("oldPassword", oldPassword).put("newPassword", newPassword)
        HttpClient.post("$ACCOUNT/change-password", json) { _, error ->
            if (error != null) view.showError(error.msg) else view.onPasswordChanged()
        }
    }
}
