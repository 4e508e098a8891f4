/*
 * LoginPresenter calls showGuestBind after sign-in and onLoginFailed with the server's code.
 */
package contract

interface LoginView {
    fun showGuestBind()

    fun checkLoginState()

    fun onLoginFailed(code: Int, msg: String)
}
