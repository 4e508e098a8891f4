/*
 * Shows the screen where a guest account enters an email (and a password) to bind it. A login
 * click shows a loading state and hands the email to the presenter. The presenter answers through
 * the view callbacks below, and each of those except submitLogin hides the loading state.
 * Navigation buttons post numbered LoginEvents to the EventBus instead of switching screens here.
 * When the stored "isBrandingHide" flag is 1, the brand name is removed from the prompt text, the
 * logo is removed and the link row is hidden.
 */
package login

import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.torrora.android.sdk.QuickGame
import com.torrora.android.sdk.R
import contract.GuestBindView
import event.EventBus
import app.event.LoginEvent
import presenter.GuestBindPresenter
import app.util.Analytics
import widget.EmailInputView

/**
 * 游客账号绑定邮箱的Fragment
 */
class GuestBindFragment2 : BaseFragment<GuestBindView, GuestBindPresenter>(), GuestBindView {

    private lateinit var emailView: EmailInputView

    companion object Factory {
        fun newInstance(): GuestBindFragment2 {
            return GuestBindFragment2()
        }
    }

    override fun initViews(contentView: View) {
        // ADJUST_PAN makes the window pan to keep the focused email field visible above the
        // keyboard, rather than resizing the layout.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        emailView = EmailInputView(contentView)
        emailView.setOnLoginClickListener {
            // Loading is shown before the check starts, so every presenter outcome must end it;
            // submitLogin leaves it on until the login result arrives.
            showLoading()
            presenter.checkEmail(emailView.getEmail())
        }

        contentView.findViewById<ImageButton>(R.id.ib_exit).setOnClickListener {
            EventBus.getInstance().post(LoginEvent(10))
        }

        contentView.findViewById<Button>(R.id.btn_forgot_password).setOnClickListener {
            EventBus.getInstance().post(LoginEvent(41))
        }
        // 跳转到注册界面
        contentView.findViewById<TextView>(R.id.btn_register).setOnClickListener {
            EventBus.getInstance().post(LoginEvent(72))
        }
        contentView.findViewById<Button>(R.id.btn_switch).setOnClickListener {
            EventBus.getInstance().post(LoginEvent(0))
            // The event is posted before switchAccount, so listeners see it before the account
            // switch begins.
            QuickGame.getInstance().switchAccount(activity)
        }
        // The nullable lookup with ?. attaches no listener when the layout has no tv_url view.
        contentView.findViewById<TextView?>(R.id.tv_url)?.setOnClickListener {
            activity?.apply { Analytics.openUrl(this, "https://examplebrand.example")}
        }
        // 隐藏品牌时去掉文本中的品牌名
        val brand = "Examplebrand"
        // The first alternative removes the brand plus the spaces after it, and the second removes
        // the spaces before it. For example, "Join Examplebrand today" becomes "Join today"; trim
        // then clears any space left at the ends.
        val pattern = "\\b" + brand + "\\b\\s*|\\s*\\b" + brand + "\\b"
        val regex = Regex(pattern)
        val noAccountView: TextView =
            contentView.findViewById(R.id.dont_have_account_text)
        // The stripped text is always computed but is only applied when the flag reads 1.
        val noAccountText = noAccountView.text.toString().replace(regex, "").trim()

        noAccountView.text =
            if (Analytics.getInt(
                    context, "isBrandingHide"
                ) == 1
            ) noAccountText else noAccountView.text.toString()
        contentView.findViewById<ImageView>(R.id.noctua_logo).visibility =
            if (Analytics.getInt(
                    context, "isBrandingHide"
                ) == 1
            ) View.GONE else View.VISIBLE
        // INVISIBLE keeps the row's space in the layout, while the logo uses GONE and gives its
        // space up.
        contentView.findViewById<View?>(R.id.ll_url)?.visibility =
            if (Analytics.getInt(
                    context, "isBrandingHide"
                ) == 1
            ) View.INVISIBLE else View.VISIBLE
    }

    override fun sendVerificationCode() {
        hideLoading()
        // The email still in the input field is passed along with the event, so the next screen
        // can send the code to that address.
        EventBus.getInstance().post(LoginEvent(73, emailView.getEmail()))
    }
    override fun getLayoutId(): Int {
        return R.layout.qg_fragment_login_guest_bind
    }

    override fun onError(msg: String?) {
        hideLoading()
        emailView.showError(msg)
    }

    override fun createPresenter(): GuestBindPresenter {
        return GuestBindPresenter(this)
    }

    override fun submitLogin() {
        // The presenter reads the same input field for the email and the password that passed the
        // email check.
        presenter.login(emailView.getEmail(), emailView.getPassword())
    }

    override fun openRegister() {
        hideLoading()
        // The typed email is forwarded so the registration screen can start with it.
        EventBus.getInstance().post(LoginEvent(72, emailView.getEmail()))
    }

    override fun showError(error: String) {
        hideLoading()
        emailView.showError(error)
    }

    override fun showIndex() {
        hideLoading()
        finishLogin()
    }

    override fun onLoadData() {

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
