/*
 * Shows the main sign-in screen, which offers email/password login and guest login. Both actions
 * show a loading state and call the presenter, which answers through showGuestBind or
 * onLoginFailed, and both of those hide it. Each time the page is shown, a token is requested if
 * AppConfig has none. The email field is pre-filled from the current session when the stored email
 * is valid. The same "isBrandingHide" flag strips the brand from the title and prompt and removes
 * the logo.
 */
package login

import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.torrora.android.sdk.R
import config.AppConfig
import contract.LoginView
import event.EventBus
import app.event.LoginEvent
import presenter.LoginPresenter
import session.UserSession
import app.util.Analytics
import util.EmailValidator
import widget.EmailInputView

/**首页登录的Fragment**/

class LoginIndexFragment : BaseFragment<LoginView, LoginPresenter>(), LoginView {

    private lateinit var emailInputView: EmailInputView
    private lateinit var guestLogin: Button

    companion object Factory {
        fun newInstance(): LoginIndexFragment {
            return LoginIndexFragment()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.qg_fragment_login_index
    }

    override fun initViews(contentView: View) {
        emailInputView = EmailInputView(contentView)
        emailInputView.setOnLoginClickListener {
            // Loading is shown before the presenter call, and onLoginFailed or showGuestBind must
            // hide it again.
            showLoading()
            presenter.login(
                emailInputView.getEmail(), emailInputView.getPassword()
            )
        }

        guestLogin = contentView.findViewById(R.id.btn_guest_login)
        guestLogin.setOnClickListener {
            showLoading()
            presenter.guestLogin()
        }

        // 跳转到注册界面
        contentView.findViewById<TextView>(R.id.btn_register).setOnClickListener {
            EventBus.getInstance().post(LoginEvent(3))
        }
        contentView.findViewById<ImageButton>(R.id.ib_exit).setOnClickListener {
            // Unlike the other buttons, exit calls the base class's exitLogin directly instead of
            // posting an event.
            exitLogin()
        }
        contentView.findViewById<Button>(R.id.btn_forgot_password).setOnClickListener {
            EventBus.getInstance().post(LoginEvent(41))
        }
        // 隐藏品牌时去掉文本中的品牌名
        val brand = "Examplebrand"
        // This uses the same pattern as the bind screen, so "Join Examplebrand today" becomes
        // "Join today"; the trimmed results are used only when the flag is 1.
        val pattern = "\\b" + brand + "\\b\\s*|\\s*\\b" + brand + "\\b"
        val regex = Regex(pattern)
        val titleView: TextView = contentView.findViewById(R.id.title_noctua)
        val noAccountView: TextView = contentView.findViewById(R.id.dont_have_account_text)
        val title = titleView.text.toString().replace(regex, "").trim()
        val noAccountText = noAccountView.text.toString().replace(regex, "").trim()
        titleView.text = if (Analytics.getInt(
                context,
                "isBrandingHide"
            ) == 1
        ) title else titleView.text.toString()
        noAccountView.text = if (Analytics.getInt(
                context,
                "isBrandingHide"
            ) == 1
        ) noAccountText else noAccountView.text.toString()
        contentView.findViewById<ImageView>(R.id.noctua_logo).visibility = if (Analytics.getInt(
                context,
                "isBrandingHide"
            ) == 1
        ) View.GONE else View.VISIBLE

        // Pre-filling is skipped when there is no session user or the stored email fails the
        // validator, and in that case the field keeps its layout default.
        val userInfo = UserSession.getInstance().getUserInfo()
        if (userInfo != null) {
            if (EmailValidator.isValidEmail(userInfo.getEmail())) {
                emailInputView.getEmailInput().setText(userInfo.getEmail())
            }
        }
    }

    override fun showGuestBind() {
        // The guest-bind outcome does not open another page here; it hides loading and finishes
        // login.
        hideLoading()
        finishLogin()
    }




    override fun onPageShown() {
        super.onPageShown()
        // This runs on every showing, so it keeps asking for a token until one has been set.
        checkLoginState()
    }

    override fun checkLoginState() {
        // TextUtils.isEmpty treats both a null token and an empty token as missing.
        if (TextUtils.isEmpty(AppConfig.getInstance().token)) {
            presenter.fetchToken()
        }
    }



    override fun onLoginFailed(code: Int, msg: String) {
        hideLoading()
        // The code and msg are ignored, and a fixed localized login error is shown instead.
        emailInputView.showError(getString(R.string.qg_login_error))
    }

    override fun createPresenter(): LoginPresenter {
        return LoginPresenter(this)
    }

    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
