/*
 * Stand-in for the YooGame SDK (com.yoogame.sdk), a sign-in and billing service that no registry
 * serves and that is not rebuilt. It signs a player in with an id made on this device, answers
 * every payment unpaid, and logs what it is handed (tag "YooGameSDK") so that a run can read it.
 */
package com.yoogame.sdk;

import android.app.Activity;
import android.content.Intent;

import com.yoogame.sdk.inner.base.LoginResult;
import com.yoogame.sdk.inner.base.PayResult;
import com.yoogame.sdk.inner.log.LogUtil;

import org.json.JSONObject;

import java.util.UUID;

public class YooGameSDK {

    private static YooGameSDK instance;

    private YooGameListener mListener;
    private String mUid;

    public static YooGameSDK getInstance() {
        if (instance == null) {
            instance = new YooGameSDK();
        }
        return instance;
    }

    public void wdSetListener(YooGameListener listener) {
        mListener = listener;
    }

    public void wdInital(Activity activity, String appId, String appKey) {
        LogUtil.d("wdInital " + appId);
        mListener.onInit();
    }

    /** The player keeps one id on this device. */
    public void wdLogin() {
        if (mUid == null) {
            mUid = UUID.randomUUID().toString().replace("-", "");
        }
        LogUtil.d("wdLogin " + mUid);
        mListener.onLoginResult(new LoginResult(mUid));
    }

    public void wdLogout() {
        LogUtil.d("wdLogout");
        mListener.onLogout();
    }

    public void wdSubmitExtraData(JSONObject data) {
        LogUtil.d("wdSubmitExtraData " + data);
        mListener.onSubmitExtraDataResult();
    }

    public void wdPay(JSONObject payParam) {
        LogUtil.d("wdPay " + payParam);
        mListener.onPayResult(new PayResult(false));
    }

    public void onActivityResume() {
        LogUtil.d("onActivityResume");
    }

    public void onActivityPause() {
        LogUtil.d("onActivityPause");
    }

    public void onActivityDestroy() {
        LogUtil.d("onActivityDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("onActivityResult " + requestCode + " " + resultCode);
    }

    /** The stand-in starts no activity, so no result is its own. */
    public boolean isHandleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
