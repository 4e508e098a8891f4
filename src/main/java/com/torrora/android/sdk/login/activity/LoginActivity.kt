/*
 * Hosts the pages of the login flow in one container and switches among them by integer index,
 * driven by the launch extra pageIndex and by LoginEvent messages delivered on the main thread.
 * Each page class keeps one instance in a field, and switchFragment hides every known instance
 * before showing or adding the requested one, tagged with its index so onCreate can reattach it
 * after recreation. Index 1 picks either the guest bind page or the login index page, depending on
 * the current user held by AppConfig. Actions 0, 10 and 11 end the flow and report to SdkManager
 * through a QGUserHolder state code, and a user info update closes the screen when the last index
 * was 5.
 */
package com.torrora.android.sdk.login.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import base.BaseFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SdkManager
import com.torrora.android.sdk.base.BaseActivity
import com.torrora.android.sdk.model.QGUserHolder
import config.AppConfig
import login.AccountFragment
import login.BindTipsFragment
import login.GuestAccountFragment
import login.GuestBindFragment
import login.GuestBindFragment2
import login.GuestBindSuccessFragment
import login.LoginIndexFragment
import login.RegisterFragment
import login.SettingsFragment
import app.event.LoginEvent
import model.UserInfoEvent

/**
 * LoginActivity 类 主界面
 */
class LoginActivity : BaseActivity() {

    /**
     * There is one instance per page, created on first visit and then toggled with hide and show.
     * guestBindEmailFragment backs both index 7 and index 1 when the user is a guest.
     */
    private var loginFragment: LoginIndexFragment? = null
    private var registerFragment: RegisterFragment? = null
    private var accountFragment: AccountFragment? = null
    private var bindTipsFragment: BindTipsFragment? = null
    private var guestBindEmailFragment: GuestBindFragment2? = null
    private var settingsFragment: SettingsFragment? = null
    private var guestAccountFragment: GuestAccountFragment? = null
    private var guestBindFragment: GuestBindFragment? = null
    private var guestBindSuccessFragment: GuestBindSuccessFragment? = null
    /**
     * Overwritten in onCreate from the intent, then set to every index passed to switchFragment;
     * onUserInfoUpdateEvent reads it.
     */
    private var currentIndex: Int = 1

    /**
     * The last fragment in the container that is not hidden; since switchFragment hides all other
     * pages in the same transaction, this is the page it most recently showed.
     */
    private val currentFragment: Fragment?
            get() {
                return supportFragmentManager.fragments.lastOrNull { it.id == R.id.qg_main_content && !it.isHidden }
            }

    /**
     * 登录成功，跳过游客检查直接结束
     */
    fun loginSuccessSkipGuestCheck() {
        Log.d("QGLoginActivity", "loginSuccessSkipGuestCheck")
        // 通知登录成功结果
        val userHolder = QGUserHolder()
        // State code 1 goes with a finished login, while the back path in onMessageEvent reports 2
        // when no user is stored.
        userHolder.setStateCode(1)
        SdkManager.getInstance().notifyLoginResult(userHolder)
        // The result is reported before finish is called, so the notification goes out while the
        // activity is still open.
        finish()
    }

    /**
     * super is not called, so back never closes the activity directly; the visible BaseFragment
     * decides, and with no such page the press is ignored.
     */
    override fun onBackPressed() {
        if (currentFragment is BaseFragment) {
            (currentFragment as BaseFragment).onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qg_activity_main)
        // The extra chooses the first page and defaults to 1; on recreation the same extra is read
        // again, so currentIndex holds the launch page until the next switch.
        currentIndex = intent.getIntExtra("pageIndex", 1)
        // A recreated activity gets its pages back, the shown one included, so they are tracked
        // again by their tags instead of being added a second time.
        supportFragmentManager.fragments.forEach {
            // Tags 1 and 7 can hold either LoginIndexFragment or GuestBindFragment2, because index
            // 1 adds the guest bind page for a guest user; the type check puts each one into its
            // own field.
            when (it.tag) {
                "1", "7" -> if (it is LoginIndexFragment) loginFragment = it else guestBindEmailFragment = it as GuestBindFragment2
                "2" -> accountFragment = it as AccountFragment
                "3" -> registerFragment = it as RegisterFragment
                "6" -> bindTipsFragment = it as BindTipsFragment
                "40" -> guestBindFragment = it as GuestBindFragment
                "41" -> guestBindSuccessFragment = it as GuestBindSuccessFragment
                "72" -> settingsFragment = it as SettingsFragment
                "73" -> guestAccountFragment = it as GuestAccountFragment
            }
        }
        // Only a fresh start shows a page; a restored activity already has its pages and their
        // shown or hidden state back.
        if (savedInstanceState == null) switchFragment(currentIndex, null)
    }

    /**
     * 处理登录流程事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LoginEvent) {
        when (event.action) {
            // 返回
            0 -> {
                // finish only schedules the close, so the check below still runs; a result with
                // state code 2 is sent only when AppConfig holds no user, e.g. backing out before
                // any login.
                finish()
                if (AppConfig.getInstance().getUserInfo() == null) {
                    val userHolder = QGUserHolder()
                    userHolder.setStateCode(2)
                    SdkManager.getInstance().notifyLoginResult(userHolder)
                }
            }
            10 -> {
                // Action 10 reports success at once and never offers a guest the chance to bind.
                loginSuccessSkipGuestCheck()
            }
            11 -> {
                // Action 11 lets onLoginSuccess choose between the bind tips page and reporting
                // success.
                onLoginSuccess()
            }
            else -> {
                // Any other action is treated as a page index, and its data is handed to the pages
                // that accept a bundle.
                switchFragment(event.action, event.data)
            }
        }
    }

    /**
     * 用户信息更新且当前为第 5 页时关闭页面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoUpdateEvent(event: UserInfoEvent) {
        // Both the action string and the last index must match; an update that arrives while any
        // other page was last shown leaves the screen open.
        if (event.action == "action.userinfo_update" && currentIndex == 5) {
            finish()
        }
    }

    /**
     * 切换Fragment
     * @param index 页面序号
     * @param data 传递给 Fragment 的数据
     */
    private fun switchFragment(index: Int, data: String?) {
        Log.d("QGLoginActivity", "switchFragment " + index + " " + data)
        // A new bundle is built on every call; with null data it stays empty, so a reused page
        // whose arguments are cleared loses its earlier data.
        val bundle = Bundle()
        if (data != null) {
            bundle.putString("data", data)
        }
        val ft = supportFragmentManager.beginTransaction()
        // Hiding every known page first, in the same transaction, leaves only the target visible
        // after the commit.
        hideAllFragments(ft)
        // Pages 6, 40, 72 and 73 receive the bundle even when reused, copied into their arguments
        // so that it also works after the state is saved, and the latest data replaces the
        // previous data. Every other page ignores data.
        when (index) {
            // 登录首页
            1 -> {
                // 判断当前登录用户是否为游客
                val userInfo = AppConfig.getInstance().getUserInfo()
                // A stored guest user gets GuestBindFragment2 under index 1, while a null user or
                // a non-guest gets LoginIndexFragment; in both cases a new instance is tagged 1.
                if (userInfo != null && userInfo.isGuest) {
                    guestBindEmailFragment?.let {
                        ft.show(it)
                    } ?: GuestBindFragment2.newInstance().let {
                        guestBindEmailFragment = it
                        ft.add(R.id.qg_main_content, it, index.toString())
                    }
                } else {
                    loginFragment?.let {
                        ft.show(it)
                    } ?: LoginIndexFragment.newInstance().let {
                        loginFragment = it
                        ft.add(R.id.qg_main_content, it, index.toString())
                    }
                }
            }
            // 绑定账号
            2 -> {
                accountFragment?.let {
                    ft.show(it)
                } ?: AccountFragment.newInstance().let {
                    accountFragment = it
                    ft.add(R.id.qg_main_content, it, index.toString())
                }
            }
            // 注册
            3 -> {
                registerFragment?.let {
                    ft.show(it)
                } ?: RegisterFragment.newInstance().let {
                    registerFragment = it
                    ft.add(R.id.qg_main_content, it, index.toString())
                }
            }
            // 绑定提示
            6 -> {
                bindTipsFragment?.let {
                    // requireArguments finds a bundle because this branch always sets one before
                    // adding, and a restored fragment gets its arguments back; clear followed by
                    // putAll swaps in the new data in place.
                    it.requireArguments().apply { clear(); putAll(bundle) }
                    ft.show(it)
                } ?: BindTipsFragment.newInstance().let {
                    it.arguments = bundle
                    bindTipsFragment = it
                    ft.add(R.id.qg_main_content, it, index.toString())
                }
            }
            7 -> {
                // Index 7 reuses the same GuestBindFragment2 instance that index 1 shows to a
                // guest, so it keeps the tag of whichever index added it first.
                guestBindEmailFragment?.let {
                    ft.show(it)
                } ?: GuestBindFragment2.newInstance().let {
                    guestBindEmailFragment = it
                    ft.add(R.id.qg_main_content, it, index.toString())
                }
            }
            40 -> {
                guestBindFragment?.let {
                    it.requireArguments().apply { clear(); putAll(bundle) }
                    ft.show(it)
                } ?: GuestBindFragment.newInstance().let {
                    it.arguments = bundle
                    guestBindFragment = it
                    ft.add(R.id.qg_main_content, it, index.toString())
                }
            }
            41 -> {
                guestBindSuccessFragment?.let {
                    ft.show(it)
                } ?: GuestBindSuccessFragment.newInstance().let {
                    guestBindSuccessFragment = it
                    ft.add(R.id.qg_main_content, it, index.toString())
                }
            }
            // 设置页面
            72 -> {
                settingsFragment?.let {
                    it.requireArguments().apply { clear(); putAll(bundle) }
                    ft.show(it)
                } ?: SettingsFragment.newInstance().let {
                    it.arguments = bundle
                    settingsFragment = it
                    ft.add(R.id.qg_main_content, it, index.toString())
                }
            }
            73 -> {
                guestAccountFragment?.let {
                    it.requireArguments().apply { clear(); putAll(bundle) }
                    ft.show(it)
                } ?: GuestAccountFragment.newInstance().let {
                    it.arguments = bundle
                    guestAccountFragment = it
                    ft.add(R.id.qg_main_content, it, index.toString())
                }
            }
        }
        // commitAllowingStateLoss lets the switch go through even after the state is saved, at the
        // cost that such a change may be lost if the activity is then recreated.
        ft.commitAllowingStateLoss()
        // Updated even when the index has no branch, in which case every page was hidden and none
        // was shown.
        currentIndex = index
    }

    private fun hideAllFragments(ft: FragmentTransaction) {
        // 隐藏所有已创建的 Fragment，避免同屏重叠问题
        registerFragment?.let { ft.hide(it) }
        loginFragment?.let { ft.hide(it) }
        accountFragment?.let { ft.hide(it) }
        bindTipsFragment?.let { ft.hide(it) }
        guestBindEmailFragment?.let { ft.hide(it) }
        settingsFragment?.let { ft.hide(it) }
        guestAccountFragment?.let { ft.hide(it) }
        guestBindFragment?.let { ft.hide(it) }
        guestBindSuccessFragment?.let { ft.hide(it) }
    }

    /**
     * 提示用户继续绑定，还是跳过
     */
    fun onLoginSuccess() {
        Log.d("QGLoginActivity", "loginSuccess")
        // A guest stays on this screen and is sent to page 6 with no data; for a non-guest,
        // success is reported and the activity finishes at once.
        if (AppConfig.getInstance().getUserInfo().isGuest) {
            switchFragment(6, null)
        } else {
            loginSuccessSkipGuestCheck()
        }
    }

    companion object {

        @JvmStatic
        fun start(activity: Activity) {
            // Opens the flow on page 1, where the current user decides between the login index
            // page and the guest bind page.
            startWithPage(activity, 1)
        }

        @JvmStatic
        fun startWithPage(activity: Activity, pageIndex: Int) {
            val intent = Intent(activity, LoginActivity::class.java)
            // pageIndex is read once in onCreate; a value with no branch in switchFragment leaves
            // the container empty on a fresh start.
            intent.putExtra("pageIndex", pageIndex)
            activity.startActivity(intent)
        }
    }

}
