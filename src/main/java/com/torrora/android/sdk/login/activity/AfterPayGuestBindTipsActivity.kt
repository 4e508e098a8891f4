/*
 * Hosts a small set of pages in one container and moves between them on LoginEvent messages
 * delivered on the main thread. Each page class has one field holding its single instance, and
 * switchFragment hides every instance it knows before showing the requested one or creating it and
 * adding it under a tag equal to its index. onCreate refills those fields from the fragment
 * manager by tag, so recreation and later switches work on the same instances. Actions 0, 10 and
 * 11 close the screen, any other action is treated as a page index, and back presses go to
 * whichever page is visible.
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
import com.torrora.android.sdk.base.BaseActivity
import login.GuestAccountFragment
import login.GuestBindFragment
import login.GuestBindFragment2
import login.GuestBindSuccessFragment
import login.GuestBindTipsFragment
import login.SettingsFragment
import app.event.LoginEvent

/**
 * 支付后提示游客绑定账号的页面
 */
class AfterPayGuestBindTipsActivity : BaseActivity() {

    /**
     * Each field stays null until its page is first added or restored; a non-null field means the
     * instance is already in the fragment manager and is reused with show instead of being added
     * again.
     */
    private var guestBindTipsFragment: GuestBindTipsFragment? = null
    private var guestBindEmailFragment: GuestBindFragment2? = null
    private var settingsFragment: SettingsFragment? = null
    private var guestAccountFragment: GuestAccountFragment? = null
    private var guestBindFragment: GuestBindFragment? = null
    private var guestBindSuccessFragment: GuestBindSuccessFragment? = null
    /**
     * Holds the last index passed to switchFragment; the starting value 6 matches the page a new
     * activity opens on.
     */
    private var currentIndex: Int = 6

    /**
     * The visible page is the last fragment in the container that is not hidden; because
     * switchFragment hides all the others in the same transaction, only the page it showed
     * qualifies after a commit.
     */
    private val currentFragment: Fragment?
        get() = supportFragmentManager.fragments.lastOrNull { it.id == R.id.qg_main_content && !it.isHidden }

    /**
     * super is not called, so back never closes the activity by itself here; the visible
     * BaseFragment handles it, and when there is no such page the press is ignored.
     */
    override fun onBackPressed() {
        if (currentFragment is BaseFragment) {
            (currentFragment as BaseFragment).onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qg_activity_main)
        // A recreated activity gets its pages back, the shown one included, so they are tracked
        // again by their tags instead of being added a second time.
        supportFragmentManager.fragments.forEach {
            // Tags are the index strings given to add; 1 and 7 both hold GuestBindFragment2, so
            // whichever of them was restored fills that single field.
            when (it.tag) {
                "6" -> guestBindTipsFragment = it as GuestBindTipsFragment
                "1", "7" -> guestBindEmailFragment = it as GuestBindFragment2
                "40" -> guestBindFragment = it as GuestBindFragment
                "41" -> guestBindSuccessFragment = it as GuestBindSuccessFragment
                "72" -> settingsFragment = it as SettingsFragment
                "73" -> guestAccountFragment = it as GuestAccountFragment
            }
        }
        // A new activity always opens on the bind tips page.
        if (savedInstanceState == null) switchFragment(6, null)
    }

    /**
     * Action 0, 10 or 11 ends the screen with finish; any other value is passed on as a page index
     * with the event's data, e.g. action 40 with data shows GuestBindFragment with that string
     * under the key data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LoginEvent) {
        when (event.action) {
            0, 10, 11 -> finish()
            else -> {
                switchFragment(event.action, event.data)
            }
        }
    }

    private fun switchFragment(index: Int, data: String?) {
        Log.d("QGGuestBindAfterPay", "switchFragment $index $data")
        // A new bundle is built on each call; with null data it stays empty, so a reused page
        // whose arguments are cleared loses any data it had before.
        val bundle = Bundle()
        if (data != null) {
            bundle.putString("data", data)
        }
        val ft = supportFragmentManager.beginTransaction()
        // Hiding every known page first, in the same transaction, leaves only the target visible
        // once the transaction is committed.
        hideAllFragments(ft)
        // Pages 6, 40, 72 and 73 receive the new bundle even when reused, copied into their
        // arguments so that it also works after the state is saved, and the latest data replaces
        // the old. Pages 1, 7 and 41 ignore data.
        when (index) {
            6 -> {
                guestBindTipsFragment?.let {
                    // requireArguments finds a bundle because every instance this branch creates
                    // is given one before it is added, and a restored fragment gets its arguments
                    // back; clear followed by putAll replaces the contents in place.
                    it.requireArguments().apply { clear(); putAll(bundle) }
                    ft.show(it)
                } ?: GuestBindTipsFragment.newInstance().let {
                    it.arguments = bundle
                    guestBindTipsFragment = it
                    // The tag is the index as text, which onCreate uses to find this instance
                    // again after recreation.
                    ft.add(R.id.qg_main_content, it, index.toString())
                }
            }
            // Indexes 1 and 7 share one instance, so its tag keeps whichever of the two indexes
            // added it first.
            1, 7 -> {
                guestBindEmailFragment?.let { ft.show(it) }
                    ?: GuestBindFragment2.newInstance().let {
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
                guestBindSuccessFragment?.let { ft.show(it) }
                    ?: GuestBindSuccessFragment.newInstance().let {
                        guestBindSuccessFragment = it
                        ft.add(R.id.qg_main_content, it, index.toString())
                    }
            }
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
        // commitAllowingStateLoss lets the switch go through even after the state has been saved,
        // at the cost that such a change can be lost if the activity is then recreated.
        ft.commitAllowingStateLoss()
        // Updated even for an index with no branch, in which case every page was hidden and none
        // was shown.
        currentIndex = index
    }

    /**
     * Only instances that exist are hidden; a null field means that page was never added.
     */
    private fun hideAllFragments(ft: FragmentTransaction) {
        guestBindTipsFragment?.let { ft.hide(it) }
        guestBindEmailFragment?.let { ft.hide(it) }
        settingsFragment?.let { ft.hide(it) }
        guestAccountFragment?.let { ft.hide(it) }
        guestBindFragment?.let { ft.hide(it) }
        guestBindSuccessFragment?.let { ft.hide(it) }
    }

    companion object {

        @JvmStatic
        fun start(activity: Activity) {
            // The intent carries no extras; onCreate opens page 6 because a new launch has no
            // saved state.
            val intent = Intent(activity, AfterPayGuestBindTipsActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
