/*
 * Saves one user in the private qg_session prefs file under uid, email and guest. Until SdkManager
 * has a context, reads return null and writes do nothing.
 */
package session;

import android.content.Context;
import android.content.SharedPreferences;
import com.torrora.android.sdk.SdkManager;
import model.UserInfo;

/**
 * The last signed-in user, kept in SharedPreferences across runs.
 */
public class UserSession {
    private static final UserSession INSTANCE = new UserSession();

    public static UserSession getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        Context context = SdkManager.getInstance().getContext();
        return context == null ? null : context.getSharedPreferences("qg_session", Context.MODE_PRIVATE);
    }

    public UserInfo getUserInfo() {
        SharedPreferences prefs = prefs();
        // No uid key means nothing was saved, so no partial user is built.
        if (prefs == null || !prefs.contains("uid")) return null;
        return new UserInfo(prefs.getString("uid", ""), prefs.getString("email", null), prefs.getBoolean("guest", false));
    }

    public void setUserInfo(UserInfo user) {
        SharedPreferences prefs = prefs();
        if (prefs == null) return;
        // apply writes later; Editor.putString with a null email removes that entry.
        prefs.edit().putString("uid", user.getUid()).putString("email", user.getEmail()).putBoolean("guest", user.isGuest()).apply();
    }
}
