/*
 * Stand-in for the YooGame SDK's login result (com.yoogame.sdk.inner.base): the signed-in uid.
 */
package com.yoogame.sdk.inner.base;

public class LoginResult {

    private final String mUid;

    public LoginResult(String uid) {
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }
}
