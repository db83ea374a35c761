/*
 * Stand-in for the SG2D engine's GL view (com.lanrinex.sg2d.android), which no registry serves.
 * The renderer is not rebuilt: the view is the activity's content and hides the soft keyboard.
 */
package com.lanrinex.sg2d.android;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class GLESView extends View {

    /** Set from the manifest: text input goes through an Android edit box. */
    public static boolean UseAndroidEdit = false;

    public GLESView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
    }

    /**
     * Hides the soft keyboard when it shows; true when it did. The input method's answer is read
     * as it comes back within the call, as it does in Robolectric.
     */
    public boolean checkHideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        final boolean[] hidden = {false};
        imm.hideSoftInputFromWindow(getWindowToken(), 0, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                hidden[0] = resultCode == InputMethodManager.RESULT_HIDDEN;
            }
        });
        return hidden[0];
    }
}
