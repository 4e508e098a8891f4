/*
 * Lets a user change a password from two masked fields. onViewCreated binds the views and wires
 * each field through setupPasswordField, whose watcher strips some characters, shows or hides the
 * eye and clear icons, and re-checks both fields with PasswordValidator to enable the submit
 * button. Submitting shows loading and hands both strings to ChangePasswordPresenter. The
 * presenter answers through showError, which hides loading and shows the message, or through
 * onPasswordChanged, which hides loading and passes the hosting activity to SdkManager. Exit, back
 * and onClose all post the same UserCenterEvent on the EventBus.
 */
package account.ui

import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import base.BasePresenterFragment
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SdkManager
import contract.ChangePasswordView
import event.EventBus
import app.event.UserCenterEvent
import presentation.ChangePasswordPresenter
import app.util.PasswordValidator

class ChangePasswordFragment : BasePresenterFragment<ChangePasswordView, ChangePasswordPresenter>(), ChangePasswordView {

    /**
     * Passed by value into setupPasswordField, so changing these later does not reach the
     * listeners already installed; while false, the eye icon follows the field's emptiness like
     * the clear icon.
     */
    private var oldPasswordNoClear = false
    private var newPasswordNoClear = false

    private lateinit var oldPasswordEditText: EditText
    private lateinit var newPasswordEditText: EditText
    private lateinit var submitButton: Button
    /**
     * Nullable and reached only with safe calls, so displayError does nothing if the layout lacks
     * these views.
     */
    private var errorLayout: LinearLayout? = null
    private var errorText: TextView? = null

    companion object {
        fun newInstance(): ChangePasswordFragment = ChangePasswordFragment()
    }

    override fun onReady() {
    }

    override fun onClose() {
        EventBus.getInstance().post(UserCenterEvent(10))
    }

    override fun getLayoutId(): Int {
        return R.layout.qg_fragment_user_center_change_password
    }

    override fun createPresenter(): ChangePasswordPresenter {
        return ChangePasswordPresenter(this)
    }

    /**
     * The EditTexts are bound before setupPasswordField attaches the watchers, but submitButton is
     * assigned last; a watcher that fired before that assignment would read an uninitialized
     * lateinit property.
     */
    override fun onViewCreated(view: View) {
        view.findViewById<ImageButton>(R.id.ib_exit).setOnClickListener { onExitClick(it) }
        view.findViewById<ImageButton>(R.id.ib_back).setOnClickListener { onBackClick(it) }

        oldPasswordEditText = view.findViewById<EditText>(R.id.et_password_old)
        newPasswordEditText = view.findViewById<EditText>(R.id.et_password_new)
        errorLayout = view.findViewById<LinearLayout?>(R.id.ll_error)
        errorText = view.findViewById<TextView?>(R.id.tv_error)

        val oldPasswordClearIV = view.findViewById<ImageView>(R.id.iv_password_old_clear)
        val newPasswordClearIV = view.findViewById<ImageView>(R.id.iv_password_new_clear)
        val oldPasswordEyeIV = view.findViewById<ImageView>(R.id.iv_password_old_eye)
        val newPasswordEyeIV = view.findViewById<ImageView>(R.id.iv_password_new_eye)

        setupPasswordField(oldPasswordEditText, oldPasswordEyeIV, oldPasswordClearIV, oldPasswordNoClear)
        setupPasswordField(newPasswordEditText, newPasswordEyeIV, newPasswordClearIV, newPasswordNoClear)

        submitButton = view.findViewById<Button>(R.id.btn_submit)
        submitButton.setOnClickListener { onSubmitClicked(it) }
    }

    private fun onExitClick(v: View) {
        EventBus.getInstance().post(UserCenterEvent(10))
    }

    private fun onBackClick(v: View) {
        EventBus.getInstance().post(UserCenterEvent(10))
    }

    private fun onSubmitClicked(v: View) {
        // Loading stays visible until the presenter calls showError or onPasswordChanged, and both
        // of them hide it.
        showLoading()
        val oldPassword = oldPasswordEditText.text.toString()
        val newPassword = newPasswordEditText.text.toString()
        presenter.changePassword(oldPassword, newPassword)
    }

    private fun setupPasswordField(
        editText: EditText,
        eyeImage: ImageView,
        clearImage: ImageView,
        noClear: Boolean
    ) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            // Runs after every edit, including the deletions made inside it and the empty text set
            // by clearText.
            override fun afterTextChanged(s: Editable) {
                displayError(null) // Clear error on text change
                // Strip CJK unified ideographs from the input
                if (s.isNotEmpty()) {
                    // Deleting from the Editable here notifies this watcher again. The index moves
                    // on only when nothing was removed, so the next character shifts into position
                    // i and is checked: for "a中b", index 1 is deleted and "b" is then tested at
                    // index 1.
                    var i = 0
                    while (i < s.length) {
                        val ch = s[i]
                        if (ch.code in 19968..40959) {
                            s.delete(i, i + 1)
                        } else {
                            i++
                        }
                    }
                }

                // Reads the field after stripping, so input made only of stripped characters hides
                // both icons.
                if (editText.text.toString() != "") {
                    if (!noClear) {
                        eyeImage.visibility = View.VISIBLE
                    }
                    clearImage.visibility = View.VISIBLE
                } else {
                    if (!noClear) {
                        eyeImage.visibility = View.GONE
                    }
                    clearImage.visibility = View.GONE
                }
                updateSubmitButton()
            }
        })

        eyeImage.setOnClickListener { togglePasswordVisibility(editText, eyeImage, it) }
        clearImage.setOnClickListener { clearText(editText, it) }
    }

    private fun togglePasswordVisibility(passwordET: EditText, passwordEyeIV: ImageView, v: View) {
        // Compares by identity with the shared singleton, so a field in any other transformation
        // state switches to visible text on the first tap.
        if (passwordET.transformationMethod !== HideReturnsTransformationMethod.getInstance()) {
            passwordET.transformationMethod = HideReturnsTransformationMethod.getInstance()
            // Keeps the caret at the end of the text in both states.
            passwordET.setSelection(passwordET.text.length)
            passwordEyeIV.setImageResource(R.drawable.hw_eye_open)
        } else {
            passwordET.transformationMethod = PasswordTransformationMethod.getInstance()
            passwordET.setSelection(passwordET.text.length)
            passwordEyeIV.setImageResource(R.drawable.hw_eye_close)
        }
    }

    private fun clearText(passwordET: EditText, v: View) {
        // Setting empty text fires the field's watcher, which clears the error, hides the icons
        // and re-checks the submit button.
        passwordET.setText("")
    }

    /**
     * Enables submit only when both fields pass PasswordValidator, so editing one field
     * re-evaluates the other as well.
     */
    private fun updateSubmitButton() {
        val oldPasswordValid = PasswordValidator.isValid(oldPasswordEditText.text.toString())
        val newPasswordValid = PasswordValidator.isValid(newPasswordEditText.text.toString())
        submitButton.isEnabled = oldPasswordValid and newPasswordValid // 'and' evaluates both sides
    }

    /**
     * Null hides the whole error row and leaves the old message text in place; a non-null message
     * shows the row with that text.
     */
    private fun displayError(msg: String?) {
        if (msg != null) {
            errorLayout?.visibility = View.VISIBLE
            errorText?.text = msg
        } else {
            errorLayout?.visibility = View.GONE
        }
    }

    override fun showError(msg: String) {
        hideLoading()
        displayError(msg)
    }

    /**
     * Hides loading before handing the hosting activity to SdkManager; a fragment's activity is
     * null when it is detached.
     */
    override fun onPasswordChanged() {
        hideLoading()
        SdkManager.getInstance().handlePasswordChanged(activity)
    }
}
