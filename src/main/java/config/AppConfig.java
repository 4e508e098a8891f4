/*
 * An in-memory session singleton shared by presenters and pages. Setting a user also saves it
 * through UserSession, while sign-out and the token live only in memory. The product code is read
 * from manifest meta-data through SdkManager's context on each call.
 */
package config;

import app.util.Analytics;
import com.torrora.android.sdk.SdkManager;
import model.UserInfo;
import session.UserSession;

/**
 * The signed-in user (null when signed out), the gateway token and the game's product code.
 */
public class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();
    private UserInfo user;
    private String token;

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public UserInfo getUser() {
        return user;
    }

    /**
     * Returns the same field as getUser.
     */
    public UserInfo getUserInfo() {
        return user;
    }

    /** Signs the user in (UserSession keeps it across runs), or out with null. */
    public void setUser(UserInfo user) {
        this.user = user;
        // A null user is not written, so UserSession keeps the last user after sign-out.
        if (user != null) UserSession.getInstance().setUserInfo(user);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getProductCode() {
        // With SdkManager not yet initialised the context is null and Analytics gives an empty
        // value.
        return Analytics.INSTANCE.getString(SdkManager.getInstance().getContext(), "productCode");
    }
}
