/*
 * Stand-in for the YooGame SDK's listener (com.yoogame.sdk), which no registry serves: the
 * callbacks that MJapanServiceProvider implements.
 */
package com.yoogame.sdk;

import com.yoogame.sdk.inner.base.LoginResult;
import com.yoogame.sdk.inner.base.PayResult;

public interface YooGameListener {

    void onResult(int code, String msg);

    void onInit();

    void onLoginResult(LoginResult loginResult);

    void onLogout();

    void onPayResult(PayResult payResult);

    void onSubmitExtraDataResult();
}
