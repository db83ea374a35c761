/*
 * Runs a task on the activity's UI thread and blocks the calling thread until that task finishes,
 * polling a volatile flag every 10 ms.
 */
package com.lanrinex.stoneclient;

import android.app.Activity;
import android.os.SystemClock;

public class UIThreadSynter {

    private Activity mActivity;

    private class SyncRunSignal {
        public volatile boolean isSet = false;
    };

    public UIThreadSynter(Activity activity) {
        mActivity = activity;
    }

    /**
     * Must be called off the UI thread: the posted task can only run once that thread is free, so
     * waiting for it there never ends.
     */
    public void run(final Runnable r) {
        final SyncRunSignal signal = new SyncRunSignal();

        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    // Set in finally so the waiting thread is released even if r throws.
                    signal.isSet = true;
                }

            }
        });

        while (!signal.isSet) {
            SystemClock.sleep(10);
        }

    }

};
