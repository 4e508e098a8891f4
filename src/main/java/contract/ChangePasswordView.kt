/*
 * What ChangePasswordPresenter calls: showError with the server message, or onPasswordChanged.
 */
package contract

interface ChangePasswordView {
    fun showError(msg: String)

    fun onPasswordChanged()
}
