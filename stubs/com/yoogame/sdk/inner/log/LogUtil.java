/*
 * Stand-in for the YooGame SDK's logger (com.yoogame.sdk.inner.log): the Android log, tag
 * "YooGameSDK".
 */
package com.yoogame.sdk.inner.log;

import android.util.Log;

public class LogUtil {

    public static void d(String msg) {
        Log.d("YooGameSDK", msg);
    }
}
