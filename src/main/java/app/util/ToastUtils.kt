/*
 * Shows toasts in three styles. One is a plain short toast on SdkManager's context. The other two
 * are custom-layout toasts built from an activity, one white-backed at the top and one centered.
 */
package app.util

import android.app.Activity
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SdkManager

object ToastUtils {

    fun showToast(msg: String?) {
        // Does nothing when the message is null or empty, or when SdkManager has no context.
        if (msg != null && !TextUtils.isEmpty(msg) && SdkManager.getInstance().context != null) {
            Toast.makeText(SdkManager.getInstance().context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    fun showWhiteToast(mContext: Activity, msg: String?) {
        val inflater = LayoutInflater.from(mContext)
        // Uses the activity's toast_layout view as the parent, which may be null if that activity
        // lacks it.
        val layout = inflater.inflate(R.layout.qg_toast_white_bg, mContext.findViewById(R.id.toast_layout))
        val content = layout.findViewById<TextView>(R.id.tv_content)
        content.text = msg
        val toast = Toast(mContext)
        // Placed 40dp below the top, converted to pixels by DensityUtils, and shown for the long
        // duration.
        toast.setGravity(Gravity.TOP, 0, DensityUtils.dip2px(mContext, 40f))
        toast.duration = Toast.LENGTH_LONG
        toast.view = layout
        toast.show()
    }

    fun showToast(mContext: Activity, msg: String?) {
        val inflater = LayoutInflater.from(mContext)
        val layout = inflater.inflate(R.layout.qg_toast, mContext.findViewById(R.id.toast_layout))
        val content = layout.findViewById<TextView>(R.id.tv_content)
        content.text = msg
        val toast = Toast(mContext)
        // Centered with no offset and shown for the short duration, unlike the white toast.
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.duration = Toast.LENGTH_SHORT
        toast.view = layout
        toast.show()
    }

}
