/*
 * The callbacks GuestBindPresenter makes after checking an email or binding it.
 */
package contract

interface GuestBindView {
    fun sendVerificationCode()

    fun onError(msg: String?)

    fun submitLogin()

    fun openRegister()

    fun showError(error: String)

    fun showIndex()
}
