/*
 * Binds the four views by id once, when constructed, so contentView must already hold the layout.
 * Pages read the inputs and show messages through it.
 */
package widget

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.torrora.android.sdk.R

/**
 * The email and password inputs, submit button and error line of a page (layout qg_email_input).
 */
class EmailInputView(contentView: View) {
    private val emailInput: EditText = contentView.findViewById(R.id.et_email)
    private val passwordInput: EditText = contentView.findViewById(R.id.et_password)
    private val submitButton: Button = contentView.findViewById(R.id.btn_login)
    private val errorText: TextView = contentView.findViewById(R.id.tv_error)

    fun setOnLoginClickListener(listener: View.OnClickListener) = submitButton.setOnClickListener(listener)

    /**
     * Trimmed, so stray spaces do not fail validation; the password is read as typed.
     */
    fun getEmail(): String = emailInput.text.toString().trim()

    fun getPassword(): String = passwordInput.text.toString()

    fun getEmailInput(): EditText = emailInput

    /** Shows msg in the error line; null or empty hides the line. */
    fun showError(msg: String?) {
        errorText.text = msg
        // GONE rather than INVISIBLE, so a hidden message frees its space in the layout.
        errorText.visibility = if (msg.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
