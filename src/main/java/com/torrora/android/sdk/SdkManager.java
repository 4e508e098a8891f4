/*
 * A process-wide holder of the application context and the game's login listener. Other classes
 * read the context through getContext, so init must run before them or they get null. Login
 * results flow through notifyLoginResult, which fills in the current uid before handing the holder
 * to the game.
 */
package com.torrora.android.sdk;

import android.app.Activity;
import android.content.Context;
import com.torrora.android.sdk.model.QGUserHolder;
import config.AppConfig;
import model.UserInfo;

/**
 * The game's entry point: init() once with its context and login listener.
 */
public class SdkManager {
    private static final SdkManager INSTANCE = new SdkManager();
    private Context context;
    private LoginListener loginListener;

    /** Told each login result: state 1 signed in (with the uid), 2 cancelled. */
    public interface LoginListener {
        void onLoginResult(QGUserHolder userHolder);
    }

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, LoginListener loginListener) {
        // Keeps the application context rather than the caller's, so the singleton never holds an
        // activity.
        this.context = context.getApplicationContext();
        this.loginListener = loginListener;
    }

    public Context getContext() {
        return context;
    }

    public void notifyLoginResult(QGUserHolder userHolder) {
        UserInfo user = AppConfig.getInstance().getUser();
        // The uid comes from AppConfig, not from the caller; with nobody signed in, as on a
        // cancel, the holder's uid is left as it was.
        if (user != null) userHolder.setUid(user.getUid());
        // Before init there is no listener and the result is dropped.
        if (loginListener != null) loginListener.onLoginResult(userHolder);
    }

    /** The old password no longer holds: sign out and open the login page. */
    public void handlePasswordChanged(Activity activity) {
        // Java reaches the Kotlin object QuickGame through its INSTANCE field.
        QuickGame.INSTANCE.switchAccount(activity);
    }
}
