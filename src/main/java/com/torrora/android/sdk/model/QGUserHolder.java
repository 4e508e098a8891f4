/*
 * A plain mutable holder. SdkManager.notifyLoginResult sets uid from the signed-in user before the
 * game's listener reads it; until set, stateCode is 0 and uid is null.
 */
package com.torrora.android.sdk.model;

/**
 * The login result handed to the game: state 1 signed in, 2 cancelled, and the signed-in uid.
 */
public class QGUserHolder {
    private int stateCode;
    private String uid;

    public int getStateCode() {
        return stateCode;
    }

    public void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
